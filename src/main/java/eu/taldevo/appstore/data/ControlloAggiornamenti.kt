/*
 * Runs a background WorkManager job that reads the catalogue, picks the installed apps whose state
 * is DaAggiornare, and posts one notification per app that opens MainActivity with the
 * APRI_AGGIORNAMENTI extra. programma must be called to enqueue both the six-hourly periodic job
 * and an immediate one-shot run, each requiring a connected network. doWork calls notifica, which
 * creates the channel before posting. A private preferences file maps each app's chiave to the
 * last version code announced, so each version is announced once, and only after its notification
 * was actually posted.
 */
package eu.taldevo.appstore.data

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import eu.taldevo.appstore.MainActivity
import eu.taldevo.appstore.R
import eu.taldevo.appstore.t
import java.util.concurrent.TimeUnit

// ============================================================
// CONTROLLO AGGIORNAMENTI IN BACKGROUND
//
// Quando arriva una versione nuova di un'app già installata,
// l'appstore manda una notifica che porta direttamente alla
// schermata "Aggiornamenti".
//
// Usa WorkManager, con rete disponibile.
// ============================================================

class ControlloAggiornamenti(
    ctx: Context,
    parametri: WorkerParameters
) : CoroutineWorker(ctx, parametri) {

    companion object {
        private const val PERIODICO = "controllo_aggiornamenti"
        private const val SUBITO = "controllo_aggiornamenti_subito"
        private const val CANALE = "aggiornamenti"
        /**
         * Name of the preferences file holding, per chiave, the last codice notified; a missing
         * entry reads as -1, so any non-negative code counts as new.
         */
        private const val PREF = "aggiornamenti_notificati"
        /**
         * Boolean extra set to true on the notification's intent; it is public so the receiving
         * side can read it.
         */
        const val APRI_AGGIORNAMENTI = "apri_aggiornamenti"

        // Controlla ogni 6 ore, con rete disponibile.
        fun programma(ctx: Context) {
            val vincoli = Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build()

            val wm = WorkManager.getInstance(ctx)
            // Periodico: ogni 6 ore
            wm.enqueueUniquePeriodicWork(
                PERIODICO,
                ExistingPeriodicWorkPolicy.KEEP,   // lascia in pace se già programmato
                PeriodicWorkRequestBuilder<ControlloAggiornamenti>(6, TimeUnit.HOURS)
                    .setConstraints(vincoli)
                    .build()
            )
            // Un controllo subito, che sostituisce quello eventualmente in coda
            wm.enqueueUniqueWork(
                SUBITO,
                ExistingWorkPolicy.REPLACE,
                OneTimeWorkRequestBuilder<ControlloAggiornamenti>()
                    .setConstraints(vincoli)
                    .build()
            )
        }

        /**
         * Called before every post, which is allowed because re-creating a channel with an
         * existing id only refreshes its name and description.
         */
        private fun canale(ctx: Context) {
            val nm = ctx.getSystemService(NotificationManager::class.java)
            nm.createNotificationChannel(
                NotificationChannel(
                    CANALE, t("Aggiornamenti delle app", "App updates"),
                    NotificationManager.IMPORTANCE_DEFAULT
                ).apply {
                    description = t("Quando un'app installata ha una versione nuova", "When an installed app has a new version")
                }
            )
        }

        /**
         * Returns true only when notify completes without throwing; it returns false when the
         * permission is missing on API 33+ or posting fails, and doWork uses that result to decide
         * whether to record the version.
         */
        private fun notifica(ctx: Context, v: Voce): Boolean {
            // Niente permesso notifiche -> niente notifica (in silenzio)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
                ContextCompat.checkSelfPermission(ctx, Manifest.permission.POST_NOTIFICATIONS) !=
                PackageManager.PERMISSION_GRANTED
            ) return false

            canale(ctx)
            // The request code is chiave.hashCode(), so each app gets its own PendingIntent, and
            // FLAG_UPDATE_CURRENT refreshes the extras of one that already exists.
            val intento = PendingIntent.getActivity(
                ctx,
                v.chiave.hashCode(),
                Intent(ctx, MainActivity::class.java)
                    .putExtra(APRI_AGGIORNAMENTI, true)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP),
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
            )
            // The body uses the release notes when they are present and not blank, otherwise a
            // generic prompt; trim drops the trailing space left when versione is null.
            val avviso = NotificationCompat.Builder(ctx, CANALE)
                .setSmallIcon(R.drawable.ic_notifica)
                .setContentTitle(t("Aggiornamento disponibile: ${v.nome} ${v.versione ?: ""}", "Update available: ${v.nome} ${v.versione ?: ""}").trim())
                .setContentText(
                    v.note?.takeIf { it.isNotBlank() }
                        ?: t("Tocca per aggiornare dall'App Store.", "Tap to update from the App Store.")
                )
                .setStyle(
                    NotificationCompat.BigTextStyle().bigText(
                        v.note?.takeIf { it.isNotBlank() }
                            ?: t("Tocca per aggiornare dall'App Store.", "Tap to update from the App Store.")
                    )
                )
                .setContentIntent(intento)
                .setAutoCancel(true)
                .build()
            return try {
                // The notification id is the same hash, so a newer version of the same app
                // replaces its earlier notification instead of adding another.
                NotificationManagerCompat.from(ctx).notify(v.chiave.hashCode(), avviso)
                true
            } catch (e: Throwable) {
                false
            }
        }
    }

    override suspend fun doWork(): Result {
        // Any exception while reading the catalogue ends the run with retry, leaving the next
        // attempt to WorkManager's backoff.
        val catalogo = runCatching { Catalogo.leggi() }.getOrElse {
            return Result.retry()   // catalogo non leggibile, riprova più tardi
        }
        val daAggiornare = catalogo.filter { Catalogo.stato(applicationContext, it) is Stato.DaAggiornare }
        val pref = applicationContext.getSharedPreferences(PREF, Context.MODE_PRIVATE)
        daAggiornare.forEach { v ->
            val codice = v.codice ?: return@forEach
            // Example: with 41 stored and a catalogue codice of 42, 42 > 41 triggers a
            // notification and 42 is saved; on the next run 42 > 42 is false, so nothing repeats.
            // Entries without codice are skipped.
            val giaVisto = pref.getLong(v.chiave, -1L)
            if (codice > giaVisto && notifica(applicationContext, v)) {
                // Segna come visto SOLO se la notifica è partita
                pref.edit().putLong(v.chiave, codice).apply()
            }
        }
        // Success is reported even when some notifications failed; their codes stay unsaved, so
        // the next run tries them again.
        return Result.success()
    }
}
