/*
 * Adapts AccessoScreenActions.onApprovate to a no-argument Function0 by holding the step, the
 * Accesso, the scope, the callback and five MutableState holders, then forwarding them all
 * whenever it is invoked.
 */
package eu.taldevo.appstore

import androidx.compose.runtime.MutableState
import eu.taldevo.accesso.Accesso
import kotlinx.coroutines.CoroutineScope

/** Wrapper per la lambda [onApprovate] di AccessoScreen. */
class AccessoScreenOnApprovate(private val passo: Passo?, private val waIdToken: MutableState<String?>, private val waEmail: MutableState<String?>, private val waNome: MutableState<String?>, private val accesso: Accesso, private val scope: CoroutineScope, private val waErrore: MutableState<String?>, private val onAccesso: () -> Unit, private val waNomeSuggerito: MutableState<String?>) : Function0<Unit> {
  /**
   * Arguments go in constructor order, so reordering onApprovate's parameters means updating this
   * call too.
   */
  override fun invoke(): Unit  = AccessoScreenActions.onApprovate(this.passo, this.waIdToken, this.waEmail, this.waNome, this.accesso, this.scope, this.waErrore, this.onAccesso, this.waNomeSuggerito)
}
