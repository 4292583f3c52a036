package eu.taldevo.appstore

// Le tre sezioni dell'app.
internal enum class Sezione { CATALOGO, AGGIORNAMENTI, ACCOUNT }
