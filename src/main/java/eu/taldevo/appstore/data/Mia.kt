package eu.taldevo.appstore.data

/** La recensione scritta da me, col suo stato. */
data class Mia(val voto: Int, val testo: String, val stato: String)
