package eu.taldevo.appstore

import eu.taldevo.appstore.data.RecensioniApi
import eu.taldevo.appstore.data.Voce

/** Scrive allo sviluppatore per la voce; restituisce la candidatura o l'errore. */
fun scriviAlloSviluppatore(api: RecensioniApi, voce: Voce, testo: String) =
    runCatching { api.scriviAlloSviluppatore(voce.chiave, testo) }
