/*
 * Renders the entry at the given index as a SchedaApp, passing giro through and binding the click
 * to apri for that entry; the index must be within items.
 */
package eu.taldevo.appstore

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import eu.taldevo.appstore.data.Voce

class HomeItemContent(
    private val items: List<Voce>,
    private val giro: Int,
    private val apri: (Voce) -> Unit,
) {
    @Composable
    operator fun invoke(lazyItem: LazyItemScope, index: Int) {
        val voce = items[index]
        SchedaApp(voce, giro) { apri(voce) }
    }
}
