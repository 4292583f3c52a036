// Stand-in for the maker's sign-in library (a sign-in service, not rebuilt here): keeps the app's configuration.
package eu.taldevo.accesso

object Config {
    var chiavi: List<String> = emptyList()
        private set
    var app: String = ""
        private set
    var versione: String = ""
        private set

    fun configura(chiave: String, segreto: String, firma: String, app: String, versione: String) {
        chiavi = listOf(chiave, segreto, firma)
        this.app = app
        this.versione = versione
    }
}
