package eu.taldevo.appstore.data

import android.content.Context
import android.content.pm.PackageManager
import android.content.pm.Signature
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Build
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONObject

/** Logica dati dell'APP: legge il catalogo delle app, decide lo stato di ogni voce
 *  sul telefono in uso e calcola le impronte SHA-256. */
object Catalogo {
    /** Cache delle immagini: ogni indirizzo viene scaricato una volta sola e poi
     *  riusato. Thread-safe. */
    private val immagini = ConcurrentHashMap<String, Bitmap>()

    private fun get(indirizzo: String): String {
        val c = URL(indirizzo).openConnection() as HttpURLConnection
        c.connectTimeout = 15_000; c.readTimeout = 20_000
        c.setRequestProperty("Accept", "application/json")
        c.setRequestProperty("User-Agent", "WwwAppStore/0.1.1")
        c.setRequestProperty("Cache-Control", "no-cache")
        c.useCaches = false
        return try {
            // A non-200 response throws, and the finally block still disconnects.
            if (c.responseCode != 200) throw RuntimeException("Il catalogo non risponde (${c.responseCode}).")
            c.inputStream.bufferedReader().use { it.readText() }
        } finally { c.disconnect() }
    }

    /** Legge il catalogo delle app, tale e quale. */
    fun leggi(): List<Voce> {
        // The timestamp makes every URL distinct, so together with no-cache no intermediate copy
        // is served.
        val voci = JSONObject(get(System.getProperty("appstore.catalogo", "https://catalogo.example") + "/app/catalogo?t=${System.currentTimeMillis()}"))
            .optJSONArray("voci") ?: return emptyList()
        return (0 until voci.length()).map { i ->
            val j = voci.getJSONObject(i)
            // A missing schermate array gives an empty list.
            val shots = j.optJSONArray("schermate")?.let { a -> (0 until a.length()).map { a.getString(it) } } ?: emptyList()
            Voce(
                chiave = j.getString("chiave"),
                nome = j.optString("nome"),
                aCosaServe = j.optString("a_cosa_serve"),
                descrizione = j.optString("descrizione"),
                categoria = j.optString("categoria", "app"),
                pacchetto = j.leggiStringa("pacchetto"),
                sito = j.leggiStringa("sito"),
                sviluppatore = j.optJSONObject("sviluppatore")?.optString("nome") ?: "",
                icona = j.leggiStringa("icona"),
                iconaPng = j.leggiStringa("icona_png"),
                schermate = shots,
                disponibile = j.optBoolean("disponibile"),
                codice = j.leggiLungo("codice"),
                versione = j.leggiStringa("versione"),
                sha256 = j.leggiStringa("sha256"),
                dimensione = j.leggiLungo("dimensione"),
                note = j.leggiStringa("note"),
                url = j.leggiStringa("url"),
                improntaFirma = j.leggiStringa("impronta_firma")?.lowercase(),
                stelleMedia = if (j.isNull("stelle_media")) null else j.optDouble("stelle_media"),
                stelleConteggio = j.optInt("stelle_conteggio"),
            )
        }
    }

    /** Stringa del campo, null se vuota o "null". */
    private fun JSONObject.leggiStringa(chiave: String): String? =
        optString(chiave, "").ifBlank { null }?.takeUnless { it == "null" }

    /**
     * isNull is also true for a missing key, so absent gives null. A non-numeric value gives 0.
     */
    private fun JSONObject.leggiLungo(chiave: String): Long? =
        if (isNull(chiave)) null else optLong(chiave)

    /** Versione installata di un pacchetto (null se non presente). */
    fun installata(ctx: Context, pacchetto: String?): Long? {
        if (pacchetto.isNullOrBlank()) return null
        return try {
            val p = ctx.packageManager.getPackageInfo(pacchetto, 0)
            // From API 28 the code includes the upper 32 bits (versionCodeMajor).
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) p.longVersionCode else @Suppress("DEPRECATION") p.versionCode.toLong()
        } catch (_: PackageManager.NameNotFoundException) { null }
    }

    /** Impronte delle firme con cui è installata l'app di questo pacchetto nel
     *  telefono in uso, normalizzate come nel catalogo (SHA-256 in minuscolo, senza
     *  separatori). */
    fun impronteInstallata(ctx: Context, pacchetto: String): Set<String> = try {
        val pm = ctx.packageManager
        val sigs: Array<Signature> = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            val info = pm.getPackageInfo(pacchetto, PackageManager.GET_SIGNING_CERTIFICATES)
            val si = info.signingInfo ?: return emptySet()
            // With a single signer, the history also holds earlier rotated keys, so a fingerprint
            // of a previous key still matches.
            if (si.hasMultipleSigners()) si.apkContentsSigners else si.signingCertificateHistory
        } else {
            @Suppress("DEPRECATION")
            pm.getPackageInfo(pacchetto, PackageManager.GET_SIGNATURES).signatures ?: emptyArray()
        }
        // Any failure, including a package not found, yields an empty set rather than an
        // exception.
        sigs.map { sha256(it.toByteArray()) }.toSet()
    } catch (_: Exception) { emptySet() }

    /** Lo stato di una voce sul telefono in uso. */
    fun stato(ctx: Context, v: Voce): Stato {
        // If the package is not installed, it is installable only when the entry is available and
        // has a download url. Otherwise it is NonDisponibile.
        val vi = installata(ctx, v.pacchetto) ?: return if (v.disponibile && v.url != null) Stato.DaInstallare else Stato.NonDisponibile
        val codice = v.codice
        // An entry with no codice, or a codice not above the installed one (e.g. 12 vs installed
        // 12), counts as up to date, as does any unavailable entry.
        if (!v.disponibile || codice == null || codice <= vi) return Stato.Aggiornata
        // C'è una versione più nuova: se è firmata con un'altra chiave Android non
        // la accetta come aggiornamento, quindi lo si segnala già qui.
        val impronta = v.improntaFirma
        // The signature check runs only when the catalogue gives a fingerprint. If the installed
        // signatures can't be read, the empty set makes this FirmaDiversa.
        if (impronta != null && v.pacchetto != null &&
            !impronteInstallata(ctx, v.pacchetto).contains(impronta)
        ) return Stato.FirmaDiversa
        return Stato.DaAggiornare(vi)
    }

    /** Impronta SHA-256 (in minuscolo esadecimale) di un buffer. */
    fun sha256(b: ByteArray): String =
        MessageDigest.getInstance("SHA-256").digest(b).joinToString("") { "%02x".format(it) }

    /** Immagine scaricata dall'indirizzo, con cache in memoria: null se non si
     *  riesce a scaricarla. Da chiamare da un thread di sfondo. */
    fun immagine(indirizzo: String): Bitmap? {
        immagini[indirizzo]?.let { return it }
        return try {
            val c = URL(indirizzo).openConnection() as HttpURLConnection
            c.connectTimeout = 15_000; c.readTimeout = 20_000
            c.instanceFollowRedirects = true
            val b = try { c.inputStream.use { BitmapFactory.decodeStream(it) } } finally { c.disconnect() }
            // A failed decode is not cached, so the next call retries. Two concurrent misses may
            // both download.
            if (b != null) immagini[indirizzo] = b
            b
        } catch (_: Exception) { null }
    }

}
