package eu.taldevo.appstore

import androidx.compose.runtime.MutableState
import eu.taldevo.appstore.data.Recensione
import eu.taldevo.appstore.data.RecensioniApi
import eu.taldevo.appstore.data.Voce
import kotlinx.coroutines.CoroutineScope

/**
 * One-argument callback taking a key string. It does no work itself and forwards the captured
 * values plus chiave to altreRecensioni.
 */
internal class AltreRecensioni : Function1<String, Unit> {
	constructor(scope: CoroutineScope, api: RecensioniApi, voce: Voce, avvisa: (String)-> Unit, state: MutableState<List<Recensione>>) {
			this.scope = scope
			this.api = api
			this.voce = voce
			this.avvisa = avvisa
			this.state = state
	}

		private val scope: CoroutineScope
	private val api: RecensioniApi
	private val voce: Voce
	private val avvisa: (String)-> Unit
	private val state: MutableState<List<Recensione>>

	override fun invoke(chiave: String): Unit {
		return altreRecensioni(this.scope, this.api, this.voce, this.avvisa, this.state, chiave)
	}}
