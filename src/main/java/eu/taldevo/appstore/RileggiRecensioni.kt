/*
 * Turns one rileggiRecensioni call into a value that fits wherever a () -> Unit is expected. Its
 * five arguments are fixed when it is built, so whoever holds it can run the same call any number
 * of times without reaching the scope, API, entry or state it works on.
 */
package eu.taldevo.appstore

import androidx.compose.runtime.MutableState
import eu.taldevo.appstore.data.Recensione
import eu.taldevo.appstore.data.RecensioniApi
import eu.taldevo.appstore.data.Voce
import kotlinx.coroutines.CoroutineScope

/**
 * No-argument callback. Every call forwards the same captured scope, aggiorna, api, voce and state
 * to rileggiRecensioni.
 */
internal class RileggiRecensioni : Function0<Unit> {
	constructor(scope: CoroutineScope, aggiorna: ()-> Unit, api: RecensioniApi, voce: Voce, state: MutableState<List<Recensione>>) {
			this.scope = scope
			this.aggiorna = aggiorna
			this.api = api
			this.voce = voce
			this.state = state
	}

		private val scope: CoroutineScope
	private val aggiorna: ()-> Unit
	private val api: RecensioniApi
	private val voce: Voce
	private val state: MutableState<List<Recensione>>

	override fun invoke(): Unit {
		return rileggiRecensioni(this.scope, this.aggiorna, this.api, this.voce, this.state)
	}}
