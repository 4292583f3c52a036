package eu.taldevo.appstore

import androidx.compose.runtime.MutableState
import eu.taldevo.accesso.Accesso
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Le azioni di AccessoScreen: riuscite chiamano onAccesso, altrimenti il messaggio va in waErrore. */
object AccessoScreenActions {
    private fun esegui(
        scope: CoroutineScope, onAccesso: () -> Unit, waErrore: MutableState<String?>,
        blocco: suspend () -> Accesso.Esito?,
    ) {
        scope.launch {
            val esito = runCatching { blocco() }.getOrElse { Accesso.Esito(false, it.message ?: it.toString()) }
            if (esito?.riuscito == true) {
                waErrore.value = null
                onAccesso()
            } else {
                waErrore.value = esito?.messaggio ?: t("Il numero non è ancora confermato.", "The number is not confirmed yet.")
            }
        }
    }

    /** Email e password: senza nome entra, con il nome registra l'account. */
    fun onInvia(
        passo: Passo?, accesso: Accesso, scope: CoroutineScope,
        waIdToken: MutableState<String?>, waEmail: MutableState<String?>, waNome: MutableState<String?>,
        onAccesso: () -> Unit, waErrore: MutableState<String?>,
        nome: String, email: String, password: String, telefono: String,
    ) {
        waIdToken.value = null
        waEmail.value = email
        waNome.value = nome.ifBlank { null }
        esegui(scope, onAccesso, waErrore) {
            if (nome.isBlank()) accediConPasswordIo(accesso, email, password)
            else registraIo(accesso, email, nome, password, telefono)
        }
    }

    /** Il nome scelto per l'identità Google del passo del telefono: entra con quello. */
    fun onSuggerisciNome(
        passo: Passo?, accesso: Accesso, scope: CoroutineScope,
        waIdToken: MutableState<String?>, waEmail: MutableState<String?>, waNome: MutableState<String?>,
        onAccesso: () -> Unit, waErrore: MutableState<String?>,
        nome: String,
    ) {
        waNome.value = nome
        val id = (passo as? Passo.Telefono)?.id?.copy(nome = nome)
        if (id == null) {
            waErrore.value = t("Prima scegli l'account Google.", "Pick the Google account first.")
            return
        }
        waIdToken.value = id.idToken
        waEmail.value = id.email
        esegui(scope, onAccesso, waErrore) { accediConGoogleId(accesso, id) }
    }

    /** Il codice su WhatsApp è stato approvato: entra se il numero risulta confermato. */
    fun onApprovate(
        passo: Passo?,
        waIdToken: MutableState<String?>, waEmail: MutableState<String?>, waNome: MutableState<String?>,
        accesso: Accesso, scope: CoroutineScope, waErrore: MutableState<String?>, onAccesso: () -> Unit,
        waNomeSuggerito: MutableState<String?>,
    ) {
        val codice = passo as? Passo.Codice
        if (codice == null) {
            waErrore.value = t("Non c'è nessun codice in attesa.", "No code is awaited.")
            return
        }
        codice.id?.let { waIdToken.value = it.idToken; waEmail.value = it.email }
        waNomeSuggerito.value?.let { waNome.value = it }
        esegui(scope, onAccesso, waErrore) { numeroConfermatoOrNull(accesso, codice.attesa) }
    }
}
