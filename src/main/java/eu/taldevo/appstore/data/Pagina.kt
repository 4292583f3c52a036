package eu.taldevo.appstore.data

/** Una pagina di recensioni: media, conteggio, distribuzione 1-5 e se ce ne sono altre. */
data class Pagina(
    val media: Double?,
    val conteggio: Int,
    val distribuzione: Map<Int, Int>,
    val recensioni: List<Recensione>,
    val altre: Boolean,
)
