package eu.taldevo.appstore

import eu.taldevo.appstore.data.RecensioniApi
import eu.taldevo.appstore.data.Voce

/** Pubblica la recensione (errore se rifiutata). */
internal fun scriviRecensione(api: RecensioniApi, voce: Voce, voto: Int, testo: String, versione: String?) =
    runCatching { api.scrivi(voce.chiave, voto, testo, versione) }.exceptionOrNull()
