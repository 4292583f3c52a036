/*
 * Draws a two-tab row as a lazy-list item and shares the selected index through the
 * MutableIntState passed in. Tapping a tab writes 0 or 1 into it, which recomposes every reader,
 * including this row's selection.
 */
package eu.taldevo.appstore

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState

internal class HomeTabRowItem(
    private val scheda: MutableIntState,
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        // This class only ever writes 0 or 1 to scheda, matching the two tabs declared below.
        TabRow(
            selectedTabIndex = scheda.intValue,
            containerColor = MaterialTheme.colorScheme.surface,
        ) {
            Tab(
                selected = scheda.intValue == 0,
                onClick = { scheda.intValue = 0 },
                text = ComposableSingletonsMainActivity.testoApp,
                icon = ComposableSingletonsMainActivity.iconaApp,
            )
            Tab(
                selected = scheda.intValue == 1,
                onClick = { scheda.intValue = 1 },
                text = ComposableSingletonsMainActivity.testoGiochi,
                icon = ComposableSingletonsMainActivity.iconaGiochi,
            )
        }
    }
}
