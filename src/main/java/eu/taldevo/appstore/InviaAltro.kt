package eu.taldevo.appstore

import eu.taldevo.accesso.Accesso
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// “Inviane un altro”: avvisa, rimanda su IO e mostra l'esito (un testo non vuoto è un guasto).
suspend fun inviaAltro(mostra: (String, Boolean) -> Unit, attesa: Accesso.Attesa, accesso: Accesso) {
    mostra(t("Te ne mando un altro...", "Sending another one..."), false)
    val s = withContext(Dispatchers.IO) { rimanda(accesso, attesa) }
    // An empty result means the resend succeeded; any other text is shown as an error message.
    mostra(if (s.isEmpty()) t("Fatto.", "Done.") else s, s.isNotEmpty())
}
