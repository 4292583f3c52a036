/*
 * Shows a menu icon button that calls apriMenu when tapped; the icon has no content description.
 */
package eu.taldevo.appstore

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Menu
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable

internal class AggiornamentiMenuButton(
    private val apriMenu: () -> Unit,
) {
    @Composable
    operator fun invoke() {
        IconButton(onClick = apriMenu) {
            Icon(Icons.Filled.Menu, contentDescription = null)
        }
    }
}
