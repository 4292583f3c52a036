/*
 * Shows an entry's name on a single line and ends overflowing text with an ellipsis.
 */
package eu.taldevo.appstore

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.style.TextOverflow
import eu.taldevo.appstore.data.Voce

internal class DettaglioTitolo(
    private val v: Voce,
) {
    @Composable
    operator fun invoke() {
        Text(
            v.nome,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
        )
    }
}
