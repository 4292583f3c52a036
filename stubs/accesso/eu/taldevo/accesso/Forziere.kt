// Stand-in for the maker's sign-in library: the signed-in session, kept in the app's private preferences.
package eu.taldevo.accesso

import android.content.Context
import android.content.SharedPreferences

class Forziere(ctx: Context) {
    internal val contesto: Context = ctx.applicationContext
    private val prefs: SharedPreferences = contesto.getSharedPreferences("accesso_forziere", Context.MODE_PRIVATE)

    val email: String? get() = prefs.getString("email", null)
    val nome: String? get() = prefs.getString("nome", null)
    val sowayToken: String? get() = prefs.getString("soway_token", null)
    val sowayUserCode: String? get() = prefs.getString("soway_user_code", null)

    fun haSoway(): Boolean = !sowayToken.isNullOrBlank()

    internal fun salva(email: String, nome: String, token: String, userCode: String) {
        prefs.edit().putString("email", email).putString("nome", nome)
            .putString("soway_token", token).putString("soway_user_code", userCode).apply()
    }

    /** Esce: dimentica l'account e la sessione. */
    fun esci() {
        prefs.edit().clear().apply()
    }
}
