package eu.taldevo.appstore

import androidx.compose.runtime.MutableState
import eu.taldevo.appstore.data.Candidatura
import eu.taldevo.appstore.data.RecensioniApi
import eu.taldevo.appstore.data.Voce
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Invia la candidatura; in caso di successo la registra nello stato, altrimenti avvisa l'errore. */
internal suspend fun inviaCandidatura(
    api: RecensioniApi, voce: Voce, email: String, nota: String,
    avvisa: (String) -> Unit, candidatura: MutableState<Candidatura?>,
) {
    val fine = withContext(Dispatchers.IO) { candidaBeta(api, voce, email, nota) }
    // A failure leaves the stored application unchanged and shows only the error message.
    val err = fine.exceptionOrNull()
    if (err != null) avvisa(err.message ?: "") else {
        // The state is set before the confirmation, so the reply area is ready.
        candidatura.value = fine.getOrNull()
        avvisa(t("Fatto: lo sviluppatore ti risponde qui.", "Done: the developer will answer you here."))
    }
}

// Se l'operazione va a buon fine salva la candidatura restituita, altrimenti avvisa con il messaggio d'errore.
internal suspend fun inviaAlloSviluppatore(
    api: RecensioniApi,
    voce: Voce,
    testo: String,
    avvisa: (String) -> Unit,
    candidatura: MutableState<Candidatura?>,
) {
    // Only the request runs on the IO dispatcher. The state write and the warning run back on the
    // caller's context. A null error message becomes an empty string.
    withContext(Dispatchers.IO) { scriviAlloSviluppatore(api, voce, testo) }
        .onSuccess { candidatura.value = it }
        .onFailure { avvisa(it.message ?: "") }
}
