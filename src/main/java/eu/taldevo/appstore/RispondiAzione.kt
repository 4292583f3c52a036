/*
 * Suspending callable that sends testo as a reply to recensione.id, with padre as an optional
 * parent, then reports the outcome through avvisa with the error message or calls aggiorna on
 * success.
 */
package eu.taldevo.appstore

import eu.taldevo.appstore.data.Recensione
import eu.taldevo.appstore.data.RecensioniApi
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class RispondiAzione : suspend (CoroutineScope) -> Unit {

	constructor(avvisa: (String)-> Unit, aggiorna: ()-> Unit, api: RecensioniApi, recensione: Recensione, testo: String, padre: Long?) {
			this.avvisa = avvisa
			this.aggiorna = aggiorna
			this.api = api
			this.recensione = recensione
			this.testo = testo
			this.padre = padre;
	}

	private val avvisa: (String)-> Unit
	private val aggiorna: ()-> Unit
	private val api: RecensioniApi
	private val recensione: Recensione
	private val testo: String
	private val padre: Long?

	override suspend fun invoke(scope: CoroutineScope) {
		// The API call runs on Dispatchers.IO, and a failure comes back as a value instead of
		// being thrown.
		val errore: Throwable? = withContext(
			context = Dispatchers.IO,
			block = {
				runCatching(
					block = { this@RispondiAzione.api.rispondi(this@RispondiAzione.recensione.id, this@RispondiAzione.testo, this@RispondiAzione.padre) }
				).exceptionOrNull();
			}
		);
		// The callbacks run after withContext returns, in the caller's context; a failure without
		// a message sends an empty string.
		if (errore !== null) this.avvisa(errore.message ?: "") else this.aggiorna();
	}
}
