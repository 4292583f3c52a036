/*
 * Downloads an entry's APK into memory, compares its SHA-256 with voce.sha256 and, on a match,
 * writes it into a new PackageInstaller session and commits it. Failures come back as text, not
 * exceptions. The commit's outcome arrives later as a broadcast to EsitoInstallazione, which acts
 * only when the user must confirm. Check puoInstallare first, and call chiediPermesso when it is
 * false.
 */
package eu.taldevo.appstore.data

import android.app.Activity
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.core.content.IntentCompat
import eu.taldevo.appstore.t
import java.net.URL

/** Scarica l'APK di una voce, ne controlla l'impronta e lo passa al PackageInstaller di Android. */
object Installatore {
    /**
     * Before Android 8 there is no per-app permission, so the answer is true; from then on the
     * user's unknown-sources grant decides.
     */
    fun puoInstallare(ctx: Context): Boolean =
        Build.VERSION.SDK_INT < Build.VERSION_CODES.O || ctx.packageManager.canRequestPackageInstalls()

    /** Apre la schermata di sistema "installa app sconosciute" per questa app. */
    fun chiediPermesso(activity: Activity) {
        activity.startActivity(
            Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:" + activity.packageName))
        )
    }

    /** null quando l'installazione è partita, altrimenti il testo dell'errore. Da chiamare fuori dal main. */
    suspend fun scaricaEInstalla(ctx: Context, voce: Voce): String? = try {
        // A missing URL is thrown and caught below, so it too comes back as message text.
        val url = voce.url ?: throw IllegalStateException(t("Nessun file da scaricare.", "No file to download."))
        val dati = URL(url).openStream().use { it.readBytes() }
        // Case is ignored, so an upper-case hex digest in the entry still matches.
        if (!Catalogo.sha256(dati).equals(voce.sha256, ignoreCase = true)) {
            t("Il file scaricato non corrisponde: installazione annullata.",
                "The downloaded file does not match: install cancelled.")
        } else {
            val pi = ctx.packageManager.packageInstaller
            val parametri = PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL)
            voce.pacchetto?.let { parametri.setAppPackageName(it) }
            val id = pi.createSession(parametri)
            pi.openSession(id).use { sessione ->
                sessione.openWrite("${voce.chiave}.apk", 0, dati.size.toLong()).use {
                    it.write(dati)
                    sessione.fsync(it)
                }
                // The request code is the session id, so each session keeps its own PendingIntent.
                // It is mutable so the system can add the status extras to the broadcast.
                val esito = PendingIntent.getBroadcast(
                    ctx, id, Intent(ctx, EsitoInstallazione::class.java),
                    PendingIntent.FLAG_MUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
                )
                sessione.commit(esito.intentSender)
            }
            null
        }
    } catch (e: Exception) {
        e.message ?: e.toString()
    }
}

/** Riceve l'esito della sessione: se Android chiede conferma all'utente, apre la sua schermata. */
class EsitoInstallazione : BroadcastReceiver() {
    override fun onReceive(ctx: Context, intent: Intent) {
        // Any other status, or no status at all, is ignored.
        if (intent.getIntExtra(PackageInstaller.EXTRA_STATUS, 0) != PackageInstaller.STATUS_PENDING_USER_ACTION) return
        IntentCompat.getParcelableExtra(intent, Intent.EXTRA_INTENT, Intent::class.java)
            ?.let { ctx.startActivity(it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
    }
}
