package eu.taldevo.appstore.data

/**
 * Una risposta nella discussione, con le sue risposte figlie (`figli`). È un
 * albero: ogni nodo può avere un elenco di risposte.
 */
data class Risposta(
    val id: Long,
    val autore: String,
    val testo: String,
    val data: String,
    val ufficiale: Boolean,
    val figli: List<Risposta>,
)
