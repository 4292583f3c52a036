package eu.taldevo.appstore

import eu.taldevo.accesso.Accesso
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Esegue la conferma dell'email col codice, off main.
suspend fun confermaEmailIo(accesso: Accesso, passo: Passo, codice: String): Accesso.Esito =
    withContext(Dispatchers.IO) { accesso.confermaEmail((passo as Passo.Codice).attesa, codice) }
