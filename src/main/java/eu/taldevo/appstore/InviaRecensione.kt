package eu.taldevo.appstore

import android.content.Context
import androidx.compose.runtime.MutableState
import eu.taldevo.appstore.data.RecensioniApi
import eu.taldevo.appstore.data.Voce
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Invia la recensione con la versione installata; se va a buon fine chiude il form e riaggiorna. */
internal suspend fun inviaRecensione(
    avvisa: (String) -> Unit, aggiorna: () -> Unit, ctx: Context,
    voce: Voce, api: RecensioniApi, voto: Int, testo: String, scrivi: MutableState<Boolean>,
) {
    // If the package is missing or not installed, the lookup throws and the review is sent with a
    // null version.
    val versione = runCatching {
        ctx.packageManager.getPackageInfo(voce.pacchetto ?: "", 0).versionName
    }.getOrNull()
    val fine = withContext(Dispatchers.IO) { scriviRecensione(api, voce, voto, testo, versione) }
    // On failure the form stays open with its content; only success closes it and refreshes.
    if (fine != null) avvisa(fine.message ?: "") else { scrivi.value = false; aggiorna() }
}
