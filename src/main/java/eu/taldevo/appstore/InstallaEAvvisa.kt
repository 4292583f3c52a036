/*
 * Runs errore off the main thread and shows any non-null message it returns as a long toast.
 */
package eu.taldevo.appstore

import android.content.Context
import android.widget.Toast
import eu.taldevo.appstore.data.Voce
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun installaEAvvisa(ctx: Context, v: Voce){
    val message = withContext(Dispatchers.IO) { errore(ctx, v) }
    // A null result shows nothing; the toast runs back on the caller's dispatcher, which needs a
    // Looper thread.
    message?.let { msg ->
        Toast.makeText(ctx, msg, Toast.LENGTH_LONG).show()
    }
}
