/*
 * Passes the Voce and the application context to Installatore.scaricaEInstalla, returning its
 * nullable result.
 */
package eu.taldevo.appstore

import android.content.Context
import eu.taldevo.appstore.data.Installatore
import eu.taldevo.appstore.data.Voce

suspend fun errore(ctx: Context, v: Voce): String? =
    Installatore.scaricaEInstalla(ctx.applicationContext, v)
