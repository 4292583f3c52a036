/*
 * Shows the given string as a plain Text, callable only inside a Row scope.
 */
package eu.taldevo.appstore

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
internal fun RowScope.VoceRecensioneTesto(n: String) {
    Text(n)
}
