/*
 * Composable lambda object that draws an icon button which calls the supplied onIndietro callback
 * when tapped.
 */
package eu.taldevo.appstore

import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable

internal class DettaglioBackButton(
    private val onIndietro: () -> Unit,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        IconButton(
            onClick = onIndietro,
            content = ComposableSingletonsMainActivity.iconaIndietro,
        )
    }
}
