package eu.taldevo.appstore

import androidx.compose.runtime.MutableState
import eu.taldevo.appstore.data.Candidatura
import eu.taldevo.appstore.data.RecensioniApi
import eu.taldevo.appstore.data.Voce
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Se l'operazione va a buon fine salva la candidatura restituita, altrimenti avvisa con il messaggio d'errore.
internal suspend fun inviaCandidatura(
    api: RecensioniApi,
    voce: Voce,
    testo: String,
    avvisa: (String) -> Unit,
    candidatura: MutableState<Candidatura?>,
) {
    // Only the request runs on the IO dispatcher. The state write and the warning run back on the
    // caller's context. A null error message becomes an empty string.
    withContext(Dispatchers.IO) { richiediCandidatura(api, voce, testo) }
        .onSuccess { candidatura.value = it }
        .onFailure { avvisa(it.message ?: "") }
}
