package eu.taldevo.appstore

import eu.taldevo.accesso.Accesso
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Registra un nuovo account con password, su Dispatchers.IO. */
suspend fun registraIo(
    accesso: Accesso,
    email: String,
    nome: String,
    password: String,
    tel: String,
): Accesso.Esito =
    withContext(Dispatchers.IO) { accesso.registra(email, nome, password, tel, null, true) }
