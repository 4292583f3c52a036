package eu.taldevo.appstore

import androidx.compose.runtime.MutableState
import eu.taldevo.accesso.Accesso
import kotlinx.coroutines.CoroutineScope

/** Wrapper per la lambda [onInvia] di AccessoScreen. */
class AccessoScreenOnInvia(private val passo: Passo?, private val accesso: Accesso, private val scope: CoroutineScope, private val waIdToken: MutableState<String?>, private val waEmail: MutableState<String?>, private val waNome: MutableState<String?>, private val onAccesso: () -> Unit, private val waErrore: MutableState<String?>) : Function4<String, String, String, String, Unit> {
  /**
   * The four strings go through unchanged and by position, so their meaning comes only from
   * onInvia's parameter order; swapping any two is silent.
   */
  override fun invoke(nome: String, email: String, password: String, telefono: String): Unit  = AccessoScreenActions.onInvia(this.passo, this.accesso, this.scope, this.waIdToken, this.waEmail, this.waNome, this.onAccesso, this.waErrore, nome, email, password, telefono)
}
