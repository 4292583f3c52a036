package eu.taldevo.appstore

import eu.taldevo.appstore.data.RecensioniApi
import eu.taldevo.appstore.data.Voce

/** Invia la candidatura con email e nota per la voce; restituisce la candidatura o l'errore. */
fun candidaBeta(api: RecensioniApi, voce: Voce, email: String, nota: String) =
    runCatching { api.candida(voce.chiave, email, nota) }
