package eu.taldevo.appstore

import eu.taldevo.accesso.Accesso

// Il numero è confermato? Su errore restituisce null invece di propagarlo.
suspend fun numeroConfermatoOrNull(accesso: Accesso, attesa: Accesso.Attesa): Accesso.Esito? =
    runCatching { accesso.numeroConfermato(attesa) }.getOrNull()
