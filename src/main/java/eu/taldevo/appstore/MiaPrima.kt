/*
 * Suspending callable that calls api.mia for voce.chiave and keeps only the first component of the
 * result; any exception, from the call or from reading first, yields null.
 */
package eu.taldevo.appstore

import eu.taldevo.appstore.data.Mia
import eu.taldevo.appstore.data.RecensioniApi
import eu.taldevo.appstore.data.Voce
import kotlinx.coroutines.CoroutineScope

internal class MiaPrima : suspend (CoroutineScope) -> Mia? {

	constructor(api: RecensioniApi, voce: Voce) {
			this.api = api
			this.voce = voce;
	}

	private val api: RecensioniApi
	private val voce: Voce

	override suspend fun invoke(scope: CoroutineScope): Mia? {
		return runCatching(
			block = { this.api.mia(this.voce.chiave).first }
		).getOrNull();
	}
}
