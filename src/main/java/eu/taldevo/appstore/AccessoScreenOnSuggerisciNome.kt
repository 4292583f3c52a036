package eu.taldevo.appstore

import androidx.compose.runtime.MutableState
import eu.taldevo.accesso.Accesso
import kotlinx.coroutines.CoroutineScope

/** Wrapper per la lambda [onSuggerisciNome] di AccessoScreen. */
class AccessoScreenOnSuggerisciNome(private val passo: Passo?, private val accesso: Accesso, private val scope: CoroutineScope, private val waIdToken: MutableState<String?>, private val waEmail: MutableState<String?>, private val waNome: MutableState<String?>, private val onAccesso: () -> Unit, private val waErrore: MutableState<String?>) : Function1<String, Unit> {
  /**
   * Forwards the captured state and the suggested name to onSuggerisciNome by position, so both
   * argument lists must keep the same order.
   */
  override fun invoke(nome: String): Unit  = AccessoScreenActions.onSuggerisciNome(this.passo, this.accesso, this.scope, this.waIdToken, this.waEmail, this.waNome, this.onAccesso, this.waErrore, nome)
}
