package eu.taldevo.appstore

import android.content.Context
import androidx.compose.runtime.MutableState
import eu.taldevo.appstore.data.Recensione
import eu.taldevo.appstore.data.RecensioniApi
import eu.taldevo.appstore.data.Voce
import kotlinx.coroutines.CoroutineScope

/**
 * Callback taking a star count and a text. It holds no logic: each call passes the captured
 * values, then stelle and testo, to pubblicaRecensione.
 */
internal class PubblicaRecensione : Function2<Int, String, Unit> {
	constructor(scope: CoroutineScope, avvisa: (String)-> Unit, aggiorna: ()-> Unit, context: Context, voce: Voce, api: RecensioniApi, state: MutableState<List<Recensione>>) {
			this.scope = scope
			this.avvisa = avvisa
			this.aggiorna = aggiorna
			this.context = context
			this.voce = voce
			this.api = api
			this.state = state
	}

		private val scope: CoroutineScope
	private val avvisa: (String)-> Unit
	private val aggiorna: ()-> Unit
	private val context: Context
	private val voce: Voce
	private val api: RecensioniApi
	private val state: MutableState<List<Recensione>>

	override fun invoke(stelle: Int, testo: String): Unit {
		// Argument order must match pubblicaRecensione's parameter list exactly.
		return pubblicaRecensione(this.scope, this.avvisa, this.aggiorna, this.context, this.voce, this.api, this.state, stelle, testo)
	}}
