/*
 * Wraps contenutoLista as a function object that takes a LazyListScope, capturing its eight
 * arguments once so it can be passed wherever a LazyListScope builder lambda is expected.
 */
package eu.taldevo.appstore

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableIntState
import eu.taldevo.appstore.data.Voce

class ContenutoLista(
    private val nome: String,
    private val voci: List<Voce>,
    private val apriMenu: () -> Unit,
    private val errore: String,
    private val scheda: MutableIntState,
    private val riprova: () -> Unit,
    private val giro: Int,
    private val apri: (Voce) -> Unit,
) : (LazyListScope) -> Unit {
    override fun invoke(scope: LazyListScope) {
        contenutoLista(nome, voci, apriMenu, errore, scheda, riprova, giro, apri, scope)
    }
}
