package eu.taldevo.appstore

import eu.taldevo.appstore.data.RecensioniApi
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Segnala una recensione o una risposta; `avvisa` il messaggio di esito. */
suspend fun segnalaRecensione(avvisa: (String) -> Unit, api: RecensioniApi, recId: Long?, risId: Long?, motivo: String) {
    // The call runs off the main thread, and any failure becomes a value; null means the report
    // went through, and a failure with no message is shown by its name.
    val fine = withContext(Dispatchers.IO) { runCatching { api.segnala(recId, risId, motivo) }.exceptionOrNull() }
    avvisa(fine?.let { it.message ?: it.toString() } ?: t("Grazie, la segnalazione è arrivata.", "Thanks, the report was received."))
}
