/*
 * Loads the bitmap for url through Catalogo on the IO dispatcher, then publishes the result as the
 * produceState value.
 */
package eu.taldevo.appstore

import android.graphics.Bitmap
import androidx.compose.runtime.ProduceStateScope
import eu.taldevo.appstore.data.Catalogo
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class DettaglioBitmapLoader(
    private val url: String,
) {
    suspend fun ProduceStateScope<Bitmap?>.load() {
        value = withContext(Dispatchers.IO) { Catalogo.immagine(url) }
    }
}
