// Stand-in for the maker's sign-in library (a sign-in service, not rebuilt here). Accounts and pending codes live in
// the app's private preferences; every code it "sends" by email or WhatsApp is a fresh random 6-digit code written to
// the log (tag "Accesso"), since nothing is sent from here.
package eu.taldevo.accesso

import android.content.Context
import android.util.Log
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Locale
import java.util.UUID
import org.json.JSONObject

class Accesso(private val forziere: Forziere) {
    data class Esito(val riuscito: Boolean, val messaggio: String, val attesa: Attesa? = null)

    /** Cosa si aspetta: passo "email", "numero" o "whatsapp". */
    data class Attesa(
        val id: String,
        val passo: String,
        val telefono: String?,
        val emailCoperta: String?,
        val serveTitolare: Boolean = false,
        val emailTitolare: String? = null,
    )

    private val conti = forziere.contesto.getSharedPreferences("accesso_conti", Context.MODE_PRIVATE)

    fun entra(email: String, password: String): Esito {
        val conto = conto(email)
        if (conto == null || conto.optString("password") != impronta(password)) {
            return Esito(false, t("Email o password sbagliate.", "Wrong email or password."))
        }
        return completa(email, conto)
    }

    fun accediConPassword(email: String, password: String): Esito = entra(email, password)

    fun accediConGoogle(idToken: String, email: String, nome: String): Esito {
        if (idToken.isBlank()) return Esito(false, t("Accesso Google non valido.", "Invalid Google sign-in."))
        val conto = conto(email)
        if (conto != null && conto.optString("telefono").isNotEmpty()) return completa(email, conto)
        val attesa = nuovaAttesa("numero", JSONObject().put("email", email).put("nome", conto?.optString("nome") ?: nome))
        return Esito(false, t("Manca il tuo numero.", "Your number is missing."), attesa)
    }

    fun registra(
        email: String, nome: String, password: String, telefono: String,
        idToken: String? = null, consenso: Boolean = true,
    ): Esito {
        if (!consenso) return Esito(false, t("Serve il consenso.", "Consent is needed."))
        if (conto(email) != null) return Esito(false, t("Questa email ha già un account.", "This email already has an account."))
        val dati = JSONObject().put("email", email).put("nome", nome).put("password", impronta(password)).put("telefono", telefono)
        // Con Google l'email è già verificata: si passa subito a WhatsApp.
        if (idToken != null) return whatsapp(nuovaAttesa("whatsapp", dati))
        val attesa = nuovaAttesa("email", dati)
        return Esito(false, t("Ti abbiamo mandato un codice via email.", "We sent you a code by email."), attesa)
    }

    @Suppress("UNUSED_PARAMETER")
    fun accedi(email: String, telefono: String, nome: String, iss: String, sub: String): Esito {
        val conto = conto(email)
        val dati = JSONObject().put("email", email).put("nome", conto?.optString("nome") ?: nome).put("telefono", telefono)
        return whatsapp(nuovaAttesa("whatsapp", dati))
    }

    fun controllaCodice(codice: String, attesa: Attesa): Esito {
        val dati = leggi(attesa) ?: return scaduta()
        if (dati.optString("codice") != codice) return Esito(false, t("Il codice non è giusto.", "The code is not right."), attesa)
        if (dati.optString("passo") == "email") return whatsapp(attesa.copy(passo = "whatsapp").also { scrivi(it, dati) })
        scrivi(attesa, dati.put("confermato", true))
        return completa(dati.getString("email"), dati)
    }

    fun confermaEmail(attesa: Attesa, codice: String): Esito = controllaCodice(codice, attesa)

    fun confermaNumero(attesa: Attesa, codice: String): Esito = controllaCodice(codice, attesa)

    /** Riuscito quando il numero dell'attesa è stato confermato, anche da un'altra parte. */
    fun numeroConfermato(attesa: Attesa): Esito {
        val dati = leggi(attesa) ?: return scaduta()
        if (!dati.optBoolean("confermato")) return Esito(false, t("Il numero non è ancora confermato.", "The number is not confirmed yet."), attesa)
        return completa(dati.getString("email"), dati)
    }

    fun numeroPerAccesso(attesa: Attesa, numero: String): Esito = iniziaTelefono(numero, "whatsapp", attesa)

    /** Con un numero lo lega all'attesa e manda il codice su WhatsApp; senza, rimanda il codice ("email" per email). */
    fun iniziaTelefono(numero: String?, tipo: String, attesa: Attesa): Esito {
        val dati = leggi(attesa) ?: return scaduta()
        if (numero == null) {
            val errore = if (tipo == "email") rimandaEmail(attesa) else rimandaCodice(attesa)
            return Esito(errore.isEmpty(), errore.ifEmpty { t("Ti abbiamo mandato un codice nuovo.", "We sent you a new code.") })
        }
        val nuova = attesa.copy(passo = "whatsapp", telefono = numero)
        scrivi(nuova, dati.put("telefono", numero))
        return whatsapp(nuova)
    }

    fun rimandaEmail(attesa: Attesa): String = rimanda(attesa, "email")

    fun rimandaCodice(attesa: Attesa): String = rimanda(attesa, "whatsapp")

    private fun rimanda(attesa: Attesa, canale: String): String {
        val dati = leggi(attesa) ?: return scaduta().messaggio
        manda(attesa, dati, canale)
        return ""
    }

    private fun whatsapp(attesa: Attesa): Esito {
        val dati = leggi(attesa) ?: return scaduta()
        val pronta = attesa.copy(passo = "whatsapp", telefono = dati.optString("telefono"))
        manda(pronta, dati.put("passo", "whatsapp"), "whatsapp")
        return Esito(false, t("Ti abbiamo mandato un codice su WhatsApp.", "We sent you a code on WhatsApp."), pronta)
    }

    private fun nuovaAttesa(passo: String, dati: JSONObject): Attesa {
        val email = dati.getString("email")
        val attesa = Attesa(UUID.randomUUID().toString(), passo, dati.optString("telefono").ifEmpty { null },
            email.take(1) + "***@" + email.substringAfter('@'))
        if (passo == "email") manda(attesa, dati.put("passo", passo), "email") else scrivi(attesa, dati.put("passo", passo))
        return attesa
    }

    /** Un codice nuovo a sei cifre, "mandato" scrivendolo nel log. */
    private fun manda(attesa: Attesa, dati: JSONObject, canale: String) {
        val codice = "%06d".format(SecureRandom().nextInt(1_000_000))
        scrivi(attesa, dati.put("codice", codice))
        Log.i("Accesso", "codice $canale per ${dati.optString("email")} (attesa ${attesa.id}): $codice")
    }

    /** Crea o aggiorna l'account e apre la sessione. */
    private fun completa(email: String, dati: JSONObject): Esito {
        val conto = conto(email) ?: JSONObject().put("codice_utente", UUID.randomUUID().toString())
        for (campo in listOf("nome", "password", "telefono")) {
            if (dati.optString(campo).isNotEmpty()) conto.put(campo, dati.getString(campo))
        }
        conti.edit().putString("conto:$email", conto.toString()).apply()
        forziere.salva(email, conto.optString("nome"), UUID.randomUUID().toString(), conto.getString("codice_utente"))
        return Esito(true, "")
    }

    private fun conto(email: String) = conti.getString("conto:$email", null)?.let { JSONObject(it) }

    private fun leggi(attesa: Attesa) = conti.getString("attesa:${attesa.id}", null)?.let { JSONObject(it) }

    private fun scrivi(attesa: Attesa, dati: JSONObject) {
        conti.edit().putString("attesa:${attesa.id}", dati.toString()).commit()
    }

    private fun scaduta() = Esito(false, t("Richiesta scaduta: ricomincia.", "Request expired: start again."))

    private fun impronta(password: String) =
        MessageDigest.getInstance("SHA-256").digest(password.toByteArray()).joinToString("") { "%02x".format(it) }

    private fun t(it: String, en: String) = if (Locale.getDefault().language == "it") it else en
}
