/*
 * Fills a navigation drawer with a logo header, two section entries, a sign-out entry and a
 * footnote. The section entries write the sezione and aperta states that the caller owns. The
 * caller's screen follows those MutableState objects rather than callbacks. Every entry closes the
 * drawer by launching the suspending close call in the supplied scope, because onClick itself
 * cannot suspend. Sign-out hands control back only through onEsci.
 */
package eu.taldevo.appstore

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ExitToApp
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.DrawerState
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationDrawerItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import eu.taldevo.appstore.data.Voce
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * As a ColumnScope extension it must be called inside a Column-scoped parent, so its children
 * stack vertically in the order written.
 */
@Composable
fun ColumnScope.NegozioDrawerContent(
    scope: CoroutineScope,
    drawerState: DrawerState,
    onEsci: () -> Unit,
    sezione: MutableState<Sezione>,
    aperta: MutableState<Voce?>,
) {
    Row(
        modifier = Modifier.padding(20.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Image(painter = painterResource(R.drawable.logo_www), contentDescription = null,
            modifier = Modifier.size(36.dp))
        Spacer(Modifier.width(12.dp))
        Text("WWW App Store", fontWeight = FontWeight.SemiBold,
            style = MaterialTheme.typography.titleMedium)
    }
    // The highlight is read from sezione during composition, so it follows any writer of that
    // state. Clicking sets the section and clears aperta before the close animation begins.
    NavigationDrawerItem(label = { Text(t("Catalogo", "Catalog")) },
        selected = sezione.value == Sezione.CATALOGO,
        onClick = { sezione.value = Sezione.CATALOGO; aperta.value = null
            scope.launch { drawerState.close() } },
        modifier = Modifier.padding(horizontal = 12.dp),
        icon = { Icon(Icons.Filled.Home, contentDescription = null) })
    // Same pattern as the catalog entry, for the updates section.
    NavigationDrawerItem(label = { Text(t("Aggiornamenti", "Updates")) },
        selected = sezione.value == Sezione.AGGIORNAMENTI,
        onClick = { sezione.value = Sezione.AGGIORNAMENTI; aperta.value = null
            scope.launch { drawerState.close() } },
        modifier = Modifier.padding(horizontal = 12.dp),
        icon = { Icon(Icons.Filled.Refresh, contentDescription = null) })
    // The entry is never highlighted. launch returns at once, so onEsci runs while the drawer is
    // still closing, not after.
    NavigationDrawerItem(label = { Text(t("Esci", "Sign out")) }, selected = false,
        onClick = { scope.launch { drawerState.close() }; onEsci() },
        modifier = Modifier.padding(horizontal = 12.dp),
        icon = { Icon(Icons.Filled.ExitToApp, contentDescription = null) })
    // A static note under the sign-out entry, indented further than the entries.
    Text(t(
        "Uscire da qui esce da tutte le app di Working With Web.",
        "Signing out here signs you out of all Working With Web apps."),
        modifier = Modifier.padding(horizontal = 28.dp, vertical = 8.dp),
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.bodySmall)
}
