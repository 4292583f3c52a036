package eu.taldevo.appstore

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableIntState
import eu.taldevo.appstore.data.Voce

/**
 * Captures every input of contenutoLista so it can be called later with the same arguments, with
 * the scope passed last.
 */
class MainActivityKtExternalSyntheticLambda22(
    private val testo: String,
    private val voci: List<Voce>,
    private val primaAzione: () -> Unit,
    private val altroTesto: String,
    private val stato: MutableIntState,
    private val secondaAzione: () -> Unit,
    private val numero: Int,
    private val azioneVoce: (Voce) -> Unit,
) : (LazyListScope) -> Unit {
    override fun invoke(scope: LazyListScope) {
        contenutoLista(testo, voci, primaAzione, altroTesto, stato, secondaAzione, numero, azioneVoce, scope)
    }
}
