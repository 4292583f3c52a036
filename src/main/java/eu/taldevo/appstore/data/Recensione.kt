/*
 * Immutable review record: rating, text, author, optional app version and official reply, and
 * nested replies.
 */
package eu.taldevo.appstore.data

data class Recensione(
    val id: Long, val voto: Int, val testo: String, val autore: String,
    val data: String, val modificata: Boolean,
    val versioneApp: String?,
    val ufficiale: String?,          // risposta ufficiale dello sviluppatore
    val risposte: List<Risposta>
)
