/*
 * Suspending callable that passes recId, risId and motivo to api.segnala and returns the thrown
 * failure, or null on success, so the caller decides how to report it.
 */
package eu.taldevo.appstore

import eu.taldevo.appstore.data.RecensioniApi
import kotlinx.coroutines.CoroutineScope

internal class SegnalaAzione : suspend (CoroutineScope) -> Throwable? {
	constructor(api: RecensioniApi, recId: Long?, risId: Long?, motivo: String) {
			this.api = api
			this.recId = recId
			this.risId = risId
			this.motivo = motivo
	}

		private val api: RecensioniApi
	private val recId: Long?
	private val risId: Long?
	private val motivo: String

		override suspend fun invoke(scope: CoroutineScope): Throwable? {
		return runCatching({ this.api.segnala(this.recId, this.risId, this.motivo) }).exceptionOrNull()
	}}
