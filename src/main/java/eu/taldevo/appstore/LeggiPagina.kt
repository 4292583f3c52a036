/*
 * Suspending callable returning the Pagina that api.leggi gives for voce.chiave; nothing is caught
 * here, so any exception propagates to whoever invokes it.
 */
package eu.taldevo.appstore

import eu.taldevo.appstore.data.Pagina
import eu.taldevo.appstore.data.RecensioniApi
import eu.taldevo.appstore.data.Voce
import kotlinx.coroutines.CoroutineScope

internal class LeggiPagina : suspend (CoroutineScope) -> Pagina {

	constructor(api: RecensioniApi, voce: Voce) {
			this.api = api
			this.voce = voce;
	}

	private val api: RecensioniApi
	private val voce: Voce

		override suspend fun invoke(scope: CoroutineScope): Pagina {
		return this.api.leggi(this.voce.chiave)
	}
}
