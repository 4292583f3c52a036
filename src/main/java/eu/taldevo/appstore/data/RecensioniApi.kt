/*
 * Blocking HTTP client for a JSON backend that serves app reviews and beta applications. Every
 * public call goes through chiama, which sends the request and returns the status code with the
 * parsed body. When a call is authenticated, chiama adds the stored token as a bearer header and
 * the stored user code to the body. ok then turns any non-2xx result into a RuntimeException.
 * leggi and candidatura map the returned JSON into Pagina, Recensione, Risposta and Candidatura
 * objects.
 */
package eu.taldevo.appstore.data

import android.content.Context
import android.os.Build
import eu.taldevo.accesso.Forziere
import eu.taldevo.appstore.t
import java.net.HttpURLConnection
import java.net.URL
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

/**
 * Client delle recensioni e delle candidature beta, con il token e il codice utente dell'account SoWay.
 */
class RecensioniApi(ctx: Context) {
    private val forziere = Forziere(ctx)
    /**
     * The base URL can be overridden through a system property and falls back to the default
     * otherwise.
     */
    private val base = System.getProperty("appstore.api", "https://api.example")

    /** Puo' scrivere una recensione solo chi ha fatto l'accesso con l'account SoWay. */
    val puoScrivere: Boolean get() = forziere.haSoway()

    /**
     * Returns the pair (status, body). A body that is empty or not JSON becomes an empty
     * JSONObject, so callers always get an object.
     */
    private fun chiama(metodo: String, percorso: String, corpo: JSONObject? = null, autenticata: Boolean = false): Pair<Int, JSONObject> {
        val c = URL("$base$percorso").openConnection() as HttpURLConnection
        c.requestMethod = metodo
        c.connectTimeout = 15000
        c.readTimeout = 20000
        c.setRequestProperty("Accept", "application/json")
        c.setRequestProperty("User-Agent", "WwwAppStore/0.1.1")
        // Together with useCaches = false and the timestamp query parameter in leggi, this keeps
        // responses from being served from a cache.
        c.setRequestProperty("Cache-Control", "no-cache")
        c.useCaches = false
        // The header is sent only for authenticated calls, and a missing token becomes an empty
        // bearer value.
        if (autenticata) c.setRequestProperty("Authorization", "Bearer ${forziere.sowayToken ?: ""}")
        try {
            if (corpo != null) {
                // user_code is added only when there is a body, which is why mia, miaCandidatura
                // and ritira pass an empty JSONObject instead of null. This mutates the caller's
                // object.
                if (autenticata) corpo.put("user_code", forziere.sowayUserCode ?: "")
                c.doOutput = true
                c.setRequestProperty("Content-Type", "application/json")
                c.outputStream.use { it.write(corpo.toString().toByteArray()) }
            }
            val codice = c.responseCode
            // For error statuses the body comes from errorStream, which can be null; in that case
            // the text is empty.
            val testo = (if (codice in 200..299) c.inputStream else c.errorStream)
                ?.bufferedReader()?.use { it.readText() } ?: ""
            // una risposta che non e' JSON diventa un oggetto vuoto
            return codice to (runCatching { JSONObject(testo) }.getOrElse { JSONObject() })
        } finally {
            // The connection is closed even if writing the body or reading the response throws.
            c.disconnect()
        }
    }

    /**
     * The server's "errore" text takes precedence. Without it, a 401 gives the sign-in message,
     * and any other status, such as 503, gives the "not responding (503)" message.
     */
    private fun ok(r: Pair<Int, JSONObject>): JSONObject {
        if (r.first !in 200..299) {
            throw RuntimeException(
                r.second.optString("errore").ifBlank {
                    if (r.first == 401) t("Serve l'accesso con l'account SoWay.",
                        "You need to sign in with your SoWay account.")
                    else t("SoWay non risponde (${r.first}).",
                        "SoWay is not responding (${r.first}).")
                })
        }
        return r.second
    }

    /**
     * Recurses through "figli", so replies can nest to any depth. A missing array yields an empty
     * list.
     */
    private fun risposte(a: JSONArray?): List<Risposta> {
        if (a == null) return emptyList()
        return (0 until a.length()).map { i ->
            val o = a.getJSONObject(i)
            Risposta(
                id = o.optLong("id"),
                autore = o.optString("autore"),
                testo = o.optString("testo"),
                data = o.optString("data").take(10),
                ufficiale = o.optBoolean("ufficiale"),
                figli = risposte(o.optJSONArray("figli"))
            )
        }
    }

    fun leggi(chiave: String, pagina: Int = 1): Pagina {
        // The millisecond timestamp makes each URL unique, so repeated reads of the same page are
        // not reused from a cache.
        val r = ok(chiama("GET", "/app/recensioni/$chiave?pagina=$pagina&t=${System.currentTimeMillis()}"))
        val dist = r.optJSONObject("distribuzione")
        val voci = r.optJSONArray("voci") ?: JSONArray()
        // media is null when the key is absent or holds JSON null, which distinguishes an absent
        // average from 0.0.
        val media = if (r.isNull("media")) null else r.optDouble("media")
        val conteggio = r.optInt("conteggio")
        // The map always has the keys 1 to 5. A missing distribution object or a missing star key
        // counts as 0.
        val distribuzione = (1..5).associateWith { dist?.optInt(it.toString()) ?: 0 }
        val recensioni = (0 until voci.length()).map { i ->
            val o = voci.getJSONObject(i)
            val u = o.optJSONObject("ufficiale")
            Recensione(
                id = o.optLong("id"),
                voto = o.optInt("voto"),
                testo = o.optString("testo"),
                autore = o.optString("autore"),
                data = o.optString("data").take(10),
                modificata = !o.isNull("modificata"),
                versioneApp = o.optString("versione_app").let { if (it.isBlank() || it == "null") null else it },
                ufficiale = u?.optString("testo"),
                risposte = risposte(o.optJSONArray("risposte"))
            )
        }
        // altre tells the caller whether to request pagina + 1.
        val altre = r.optBoolean("altre")
        return Pagina(media, conteggio, distribuzione, recensioni, altre)
    }

    /** La recensione gia' scritta da me per questa app, e se sono lo sviluppatore. */
    fun mia(chiave: String): Pair<Mia?, Boolean> {
        // The body is empty so that only the user code is sent.
        val r = ok(chiama("POST", "/app/recensioni/$chiave/mia", JSONObject(), true))
        val m = r.optJSONObject("recensione")?.let {
            Mia(it.optInt("voto"), it.optString("testo"), it.optString("stato"))
        }
        // The review is null when the user has not written one.
        return m to r.optBoolean("sviluppatore")
    }

    /** Scrive una recensione. */
    fun scrivi(chiave: String, voto: Int, testo: String, versioneApp: String?) {
        // A null app version is sent as an empty string.
        ok(chiama("POST", "/app/recensioni/$chiave",
            JSONObject()
                .put("voto", voto)
                .put("testo", testo)
                .put("versione_app", versioneApp ?: "")
                .put("installata", true),
            autenticata = true))
    }

    /** Risponde a una recensione, o a un'altra risposta se c'e' padreId. */
    fun rispondi(recensioneId: Long, testo: String, padreId: Long? = null, ufficiale: Boolean = false) {
        val o = JSONObject().put("recensione_id", recensioneId).put("testo", testo).put("ufficiale", ufficiale)
        // padre_id is sent only when replying to another reply.
        if (padreId != null) o.put("padre_id", padreId)
        ok(chiama("POST", "/app/recensioni/rispondi", o, autenticata = true))
    }

    /** Segnala una recensione o una risposta. */
    fun segnala(recensioneId: Long?, rispostaId: Long?, motivo: String) {
        val o = JSONObject().put("motivo", motivo)
        // Either id, both or neither can be sent, depending on which is non-null.
        if (recensioneId != null) o.put("recensione_id", recensioneId)
        if (rispostaId != null) o.put("risposta_id", rispostaId)
        ok(chiama("POST", "/app/recensioni/segnala", o, autenticata = true))
    }

    private fun candidatura(js: JSONObject?): Candidatura? {
        if (js == null) return null
        // Each message becomes a pair of (sent by the developer, text).
        val msg = js.optJSONArray("messaggi") ?: JSONArray()
        return Candidatura(
            stato = js.optString("stato"),
            emailGoogle = js.optString("email_google"),
            dispositivo = js.optString("dispositivo"),
            android = js.optString("android"),
            lingua = js.optString("lingua"),
            nota = js.optString("nota"),
            messaggi = (0 until msg.length()).map { i ->
                msg.getJSONObject(i).let { it.optBoolean("dallo_sviluppatore") to it.optString("testo") }
            }
        )
    }

    /**
     * The result is null when the response has no "candidatura" object.
     */
    fun miaCandidatura(chiave: String): Candidatura? =
        candidatura(ok(chiama("POST", "/app/beta/$chiave/mia", JSONObject(), autenticata = true))
            .optJSONObject("candidatura"))

    fun candida(chiave: String, emailGoogle: String, nota: String): Candidatura? {
        val body = JSONObject()
            .put("email_google", emailGoogle).put("nota", nota)
            .put("consenso", true).put("installata", true)
            .put("dispositivo", "${Build.MANUFACTURER} ${Build.MODEL}".trim())
            .put("android", Build.VERSION.RELEASE)
            .put("lingua", Locale.getDefault().language)
        return candidatura(ok(chiama("POST", "/app/beta/$chiave", body, autenticata = true))
            .optJSONObject("candidatura"))
    }

    fun scriviAlloSviluppatore(chiave: String, testo: String): Candidatura? =
        candidatura(ok(chiama("POST", "/app/beta/$chiave/scrivi",
            JSONObject().put("testo", testo), autenticata = true)).optJSONObject("candidatura"))

    /**
     * The response body is ignored; only failure, raised by ok, reaches the caller.
     */
    fun ritira(chiave: String) {
        ok(chiama("POST", "/app/beta/$chiave/ritira", JSONObject(), autenticata = true))
    }
}
