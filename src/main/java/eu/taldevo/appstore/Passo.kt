/*
 * Closed set of steps, some carrying data; being sealed, they allow exhaustive when matches.
 */
package eu.taldevo.appstore

import eu.taldevo.accesso.Accesso
import eu.taldevo.accesso.Google

sealed class Passo {
	object Inizio: Passo()

	data class Password(val nuovo: Boolean): Passo()

	data class Telefono(val id: Google.Identita): Passo()

	/**
	 * Unlike Telefono, the identity here may be null.
	 */
	data class Codice(val attesa: Accesso.Attesa, val id: Google.Identita?): Passo()
}
