// Replacement for the store's server (catalogue, images, APK files, reviews and beta applications), which can't be had
// here: a small HTTP server on 127.0.0.1 that keeps what it is sent and computes what it answers. The catalogue's
// entries come from stubs/host/catalogo.json; the images and APK files it serves are made by itself.
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.awt.Color
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetSocketAddress
import java.security.MessageDigest
import java.time.LocalDate
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import javax.imageio.ImageIO
import org.json.JSONArray
import org.json.JSONObject

class ServerNegozio(catalogo: File = File("stubs/host/catalogo.json")) {
    private class Risposta(val id: Long, val utente: String, val testo: String, val ufficiale: Boolean) {
        val figli = mutableListOf<Risposta>()
    }

    private class Recensione(val id: Long, val utente: String, var voto: Int, var testo: String, var versione: String) {
        var modificata: String? = null
        var ufficiale: String? = null
        val risposte = mutableListOf<Risposta>()
    }

    private val voci = JSONObject(catalogo.readText()).getJSONArray("voci").let { a -> (0 until a.length()).map { a.getJSONObject(it) } }
    private val apk = voci.associate { it.getString("chiave") to apk(it) }
    private val recensioni = mutableMapOf<String, MutableList<Recensione>>()
    private val candidature = mutableMapOf<Pair<String, String>, JSONObject>()
    val segnalazioni = mutableListOf<JSONObject>()
    private var ultimoId = 0L
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    val indirizzo = "http://127.0.0.1:${server.address.port}"

    init {
        server.createContext("/") { ex ->
            try {
                synchronized(this) { gestisci(ex) }
            } catch (e: Exception) {
                manda(ex, 400, JSONObject().put("errore", e.message ?: e.toString()))
            }
        }
        server.start()
    }

    fun ferma() = server.stop(0)

    private fun gestisci(ex: HttpExchange) {
        val parti = ex.requestURI.path.trim('/').split('/')
        if (ex.requestMethod == "GET") {
            return when {
                parti == listOf("app", "catalogo") -> manda(ex, 200, JSONObject().put("voci", JSONArray(voci.map { voce(it) })))
                parti[0] == "img" -> manda(ex, 200, immagine(parti[1]), "image/png")
                parti[0] == "apk" -> manda(ex, 200, apk[parti[1].removeSuffix(".apk")] ?: return errore(ex, 404, "File sconosciuto."), "application/vnd.android.package-archive")
                parti.take(2) == listOf("app", "recensioni") && parti.size == 3 -> pagina(ex, parti[2])
                else -> errore(ex, 404, "Non trovato.")
            }
        }
        val corpo = JSONObject(ex.requestBody.readBytes().decodeToString().ifBlank { "{}" })
        val utente = corpo.optString("user_code")
        val token = ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")?.trim()
        if (token.isNullOrEmpty() || utente.isEmpty()) return manda(ex, 401, ByteArray(0), "application/json")
        when {
            parti == listOf("app", "recensioni", "rispondi") -> rispondi(corpo, utente)
            parti == listOf("app", "recensioni", "segnala") -> {
                if (corpo.optString("motivo").isBlank()) return errore(ex, 400, "Scrivi il motivo della segnalazione.")
                segnalazioni += corpo
            }
            parti.take(2) == listOf("app", "recensioni") -> {
                val chiave = app(parti[2]).getString("chiave")
                val lista = recensioni.getOrPut(chiave) { mutableListOf() }
                val mia = lista.find { it.utente == utente }
                if (parti.getOrNull(3) == "mia") {
                    return manda(ex, 200, JSONObject()
                        .put("recensione", mia?.let { JSONObject().put("voto", it.voto).put("testo", it.testo).put("stato", "pubblicata") })
                        .put("sviluppatore", app(chiave).getJSONObject("sviluppatore").optString("user_code") == utente))
                }
                val voto = corpo.optInt("voto")
                if (voto !in 1..5) return errore(ex, 400, "Il voto va da 1 a 5.")
                if (corpo.optString("testo").isBlank()) return errore(ex, 400, "Scrivi qualcosa nella recensione.")
                if (mia == null) {
                    lista += Recensione(++ultimoId, utente, voto, corpo.getString("testo"), corpo.optString("versione_app"))
                } else {
                    mia.voto = voto; mia.testo = corpo.getString("testo"); mia.versione = corpo.optString("versione_app")
                    mia.modificata = LocalDate.now().toString()
                }
            }
            parti.take(2) == listOf("app", "beta") -> {
                val chiave = app(parti[2]).getString("chiave")
                val mia = candidature[chiave to utente]
                when (parti.getOrNull(3)) {
                    "mia" -> {}
                    "ritira" -> candidature.remove(chiave to utente)
                    "scrivi" -> {
                        if (mia == null) return errore(ex, 404, "Non hai una candidatura per questa app.")
                        if (corpo.optString("testo").isBlank()) return errore(ex, 400, "Scrivi qualcosa.")
                        mia.getJSONArray("messaggi").put(JSONObject().put("dallo_sviluppatore", false).put("testo", corpo.getString("testo")))
                    }
                    else -> {
                        if (!corpo.optString("email_google").contains('@')) return errore(ex, 400, "Serve la tua email Google.")
                        candidature[chiave to utente] = JSONObject().put("stato", "in_attesa").put("messaggi", JSONArray())
                            .put("nota", corpo.optString("nota")).also { c ->
                                for (campo in listOf("email_google", "dispositivo", "android", "lingua")) c.put(campo, corpo.optString(campo))
                            }
                    }
                }
                return manda(ex, 200, JSONObject().put("candidatura", candidature[chiave to utente]))
            }
            else -> return errore(ex, 404, "Non trovato.")
        }
        manda(ex, 200, JSONObject().put("ok", true))
    }

    private fun app(chiave: String) = voci.find { it.getString("chiave") == chiave } ?: throw IllegalArgumentException("App sconosciuta.")

    /** La voce come la serve il catalogo: indirizzi, impronta, dimensione e stelle calcolati qui. */
    private fun voce(j: JSONObject): JSONObject {
        val chiave = j.getString("chiave")
        val o = JSONObject(j.toString()).put("icona_png", "$indirizzo/img/$chiave.png")
            .put("schermate", JSONArray((1..j.optInt("schermate")).map { "$indirizzo/img/$chiave-$it.png" }))
        val file = apk.getValue(chiave)
        if (j.optBoolean("disponibile")) {
            o.put("url", "$indirizzo/apk/$chiave.apk").put("dimensione", file.size)
                .put("sha256", MessageDigest.getInstance("SHA-256").digest(file).joinToString("") { "%02x".format(it) })
        }
        val voti = recensioni[chiave].orEmpty().map { it.voto }
        return o.put("stelle_media", if (voti.isEmpty()) JSONObject.NULL else voti.average()).put("stelle_conteggio", voti.size)
    }

    private fun pagina(ex: HttpExchange, chiave: String) {
        app(chiave)
        val numero = Regex("pagina=(\\d+)").find(ex.requestURI.query ?: "")?.groupValues?.get(1)?.toInt() ?: 1
        val tutte = recensioni[chiave].orEmpty().sortedByDescending { it.id }
        val dist = JSONObject()
        (1..5).forEach { n -> dist.put(n.toString(), tutte.count { it.voto == n }) }
        val elenco = tutte.drop((numero - 1) * PER_PAGINA).take(PER_PAGINA).map { r ->
            JSONObject().put("id", r.id).put("voto", r.voto).put("testo", r.testo).put("autore", autore(r.utente, chiave))
                .put("data", LocalDate.now().toString()).put("modificata", r.modificata ?: JSONObject.NULL)
                .put("versione_app", r.versione).put("ufficiale", r.ufficiale?.let { JSONObject().put("testo", it) } ?: JSONObject.NULL)
                .put("risposte", JSONArray(r.risposte.map { json(it, chiave) }))
        }
        manda(ex, 200, JSONObject().put("media", if (tutte.isEmpty()) JSONObject.NULL else tutte.map { it.voto }.average())
            .put("conteggio", tutte.size).put("distribuzione", dist).put("voci", JSONArray(elenco))
            .put("altre", numero * PER_PAGINA < tutte.size))
    }

    private fun rispondi(corpo: JSONObject, utente: String) {
        val id = corpo.getLong("recensione_id")
        val (chiave, r) = recensioni.entries.firstNotNullOfOrNull { (k, l) -> l.find { it.id == id }?.let { k to it } }
            ?: throw IllegalArgumentException("Recensione sconosciuta.")
        val testo = corpo.optString("testo").ifBlank { throw IllegalArgumentException("Scrivi la risposta.") }
        val sviluppatore = app(chiave).getJSONObject("sviluppatore").optString("user_code") == utente
        if (sviluppatore && corpo.optBoolean("ufficiale")) {
            r.ufficiale = testo
            return
        }
        val nuova = Risposta(++ultimoId, utente, testo, sviluppatore)
        if (!corpo.has("padre_id")) {
            r.risposte += nuova
            return
        }
        val padre = corpo.getLong("padre_id")
        fun cerca(l: List<Risposta>): Risposta? = l.firstNotNullOfOrNull { if (it.id == padre) it else cerca(it.figli) }
        (cerca(r.risposte) ?: throw IllegalArgumentException("Risposta sconosciuta.")).figli += nuova
    }

    private fun json(r: Risposta, chiave: String): JSONObject = JSONObject().put("id", r.id).put("autore", autore(r.utente, chiave))
        .put("testo", r.testo).put("data", LocalDate.now().toString()).put("ufficiale", r.ufficiale)
        .put("figli", JSONArray(r.figli.map { json(it, chiave) }))

    private fun autore(utente: String, chiave: String): String {
        val sviluppatore = app(chiave).getJSONObject("sviluppatore")
        return if (sviluppatore.optString("user_code") == utente) sviluppatore.getString("nome") else "Utente " + utente.take(6)
    }

    /** Un APK per voce: un archivio col suo pacchetto e il suo codice di versione. */
    private fun apk(j: JSONObject): ByteArray {
        val uscita = ByteArrayOutputStream()
        ZipOutputStream(uscita).use { zip ->
            zip.putNextEntry(ZipEntry("AndroidManifest.txt").apply { time = 0 })
            zip.write("package=${j.optString("pacchetto")}\nversionCode=${j.optLong("codice")}\n".toByteArray())
        }
        return uscita.toByteArray()
    }

    /** Un'immagine in tinta unita, col colore tratto dal nome. */
    private fun immagine(nome: String): ByteArray {
        val img = BufferedImage(120, 200, BufferedImage.TYPE_INT_RGB)
        img.createGraphics().apply { color = Color(nome.hashCode() and 0x7F7F7F); fillRect(0, 0, 120, 200); dispose() }
        return ByteArrayOutputStream().also { ImageIO.write(img, "png", it) }.toByteArray()
    }

    private fun errore(ex: HttpExchange, codice: Int, messaggio: String) = manda(ex, codice, JSONObject().put("errore", messaggio))

    private fun manda(ex: HttpExchange, codice: Int, corpo: JSONObject) = manda(ex, codice, corpo.toString().toByteArray(), "application/json")

    private fun manda(ex: HttpExchange, codice: Int, dati: ByteArray, tipo: String) {
        ex.responseHeaders.add("Content-Type", tipo)
        ex.sendResponseHeaders(codice, if (dati.isEmpty()) -1 else dati.size.toLong())
        ex.responseBody.use { it.write(dati) }
    }

    companion object {
        const val PER_PAGINA = 10
    }
}
