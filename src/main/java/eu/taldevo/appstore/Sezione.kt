package eu.taldevo.appstore

// Le tre sezioni dell'app.
enum class Sezione { CATALOGO, AGGIORNAMENTI, ACCOUNT }
