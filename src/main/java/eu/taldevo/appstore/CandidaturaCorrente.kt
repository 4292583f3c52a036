/*
 * Suspending callable that asks api.miaCandidatura for the Candidatura of voce.chiave; runCatching
 * turns any thrown failure into null, so callers cannot tell "none" from an error.
 */
package eu.taldevo.appstore

import eu.taldevo.appstore.data.Candidatura
import eu.taldevo.appstore.data.RecensioniApi
import eu.taldevo.appstore.data.Voce
import kotlinx.coroutines.CoroutineScope

internal class CandidaturaCorrente : suspend (CoroutineScope) -> Candidatura? {

	constructor(api: RecensioniApi, voce: Voce) {
			this.api = api
			this.voce = voce;
	}

	private val api: RecensioniApi
	private val voce: Voce

		override suspend fun invoke(scope: CoroutineScope): Candidatura? {
		return runCatching(
			block = { this.api.miaCandidatura(this.voce.chiave) }
		).getOrNull();
	}
}
