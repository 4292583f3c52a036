/*
 * Immutable data entry whose generated equality and copy cover every field, the screenshot list
 * included; most fields are nullable, so callers must handle their absence, while stelleConteggio
 * is always present.
 */
package eu.taldevo.appstore.data

data class Voce(
    val chiave: String,
    val nome: String,
    val aCosaServe: String,
    val descrizione: String,
    val categoria: String,
    val pacchetto: String?,
    val sito: String?,
    val sviluppatore: String,
    val icona: String?,
    val iconaPng: String?,
    val schermate: List<String>,
    val disponibile: Boolean,
    val codice: Long?,
    val versione: String?,
    val sha256: String?,
    val dimensione: Long?,
    val note: String?,
    val url: String?,
    val improntaFirma: String?,
    val stelleMedia: Double?,
    val stelleConteggio: Int,
)
