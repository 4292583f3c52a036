/*
 * Sealed states, so a when over Stato can be exhaustive; only DaAggiornare holds a value.
 */
package eu.taldevo.appstore.data

sealed class Stato {
    object Aggiornata : Stato()
    data class DaAggiornare(val installata: Long) : Stato()
    object DaInstallare : Stato()
    object FirmaDiversa : Stato()
    object NonDisponibile : Stato()
}
