// Stand-in for the maker's sign-in library (Google sign-in is a service, not rebuilt here): the identity is the first
// Google account on the device, read through AccountManager.
package eu.taldevo.accesso

import android.accounts.AccountManager
import android.app.Activity
import android.content.Context
import java.util.UUID

class Google(private val ctx: Context) {
    data class Identita(val idToken: String, val email: String, val nome: String, val iss: String, val sub: String)

    sealed class Esito {
        object Annullato : Esito()
        data class Fallito(val messaggio: String) : Esito()
        data class Riuscito(val identita: Identita) : Esito()
    }

    @Suppress("UNUSED_PARAMETER")
    suspend fun entra(activity: Activity, scegli: Boolean): Esito {
        val conto = AccountManager.get(ctx).getAccountsByType("com.google").firstOrNull()
            ?: return Esito.Fallito("Nessun account Google su questo telefono.")
        val email = conto.name.lowercase()
        return Esito.Riuscito(
            Identita(UUID.randomUUID().toString(), email, email.substringBefore('@'),
                "https://accounts.google.com", UUID.nameUUIDFromBytes(email.toByteArray()).toString())
        )
    }
}
