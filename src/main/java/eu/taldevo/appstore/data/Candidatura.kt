package eu.taldevo.appstore.data

/** Stato di una candidatura, in sola lettura. */
data class Candidatura(
    val stato: String,
    val emailGoogle: String,
    val dispositivo: String,
    val android: String,
    val lingua: String,
    val nota: String,
    val messaggi: List<Pair<Boolean, String>>,
)
