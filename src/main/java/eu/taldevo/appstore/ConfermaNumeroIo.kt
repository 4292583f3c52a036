package eu.taldevo.appstore

import eu.taldevo.accesso.Accesso
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Esegue la conferma del numero col codice, off main.
suspend fun confermaNumeroIo(accesso: Accesso, passo: Passo, codice: String): Accesso.Esito =
    withContext(Dispatchers.IO) { accesso.confermaNumero((passo as Passo.Codice).attesa, codice) }
