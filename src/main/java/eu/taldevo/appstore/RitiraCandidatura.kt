package eu.taldevo.appstore

import androidx.compose.runtime.MutableState
import eu.taldevo.appstore.data.RecensioniApi
import eu.taldevo.appstore.data.Voce
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Best-effort (runCatching): anche se la chiamata fallisce, aggiorniamo comunque lo stato locale.
internal suspend fun ritiraCandidatura(
    aggiorna: () -> Unit,
    api: RecensioniApi,
    voce: Voce,
    candidaturaAttiva: MutableState<Boolean>,
) {
    // Any failure thrown by ritira is swallowed, so the flag is still cleared and aggiorna still
    // runs.
    withContext(Dispatchers.IO) { runCatching { api.ritira(voce.chiave) } }
    candidaturaAttiva.value = false
    aggiorna()
}
