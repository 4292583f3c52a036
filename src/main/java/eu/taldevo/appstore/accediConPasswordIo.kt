package eu.taldevo.appstore

import eu.taldevo.accesso.Accesso
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Accede con email e password. */
suspend fun accediConPasswordIo(accesso: Accesso, email: String, password: String): Accesso.Esito =
    withContext(Dispatchers.IO) { accesso.accediConPassword(email, password) }
