/*
 * Runs ControlloAggiornamenti's doWork directly on a fresh worker and inspects what
 * NotificationManager received. It checks for one notification per update that opens MainActivity
 * with the APRI_AGGIORNAMENTI flag, and no repeat on the next run. It also checks that nothing is
 * posted or remembered without permission, and that an unreadable catalogue leads to a retry.
 */
package eu.taldevo.appstore

import android.Manifest
import android.app.NotificationManager
import androidx.work.ListenableWorker
import androidx.work.testing.TestListenableWorkerBuilder
import eu.taldevo.appstore.data.ControlloAggiornamenti
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** J14: the background check posts one notification per newer version, once, opening the Updates section. */
class ControlloTest : ProvaNegozio() {
    private val notifiche get() = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications

    private fun controlla() = runBlocking { TestListenableWorkerBuilder<ControlloAggiornamenti>(app).build().doWork() }

    @Test
    fun notifiesEachNewVersionOnce() {
        // An older installed version code makes the note entry count as an update.
        installa("eu.taldevo.note", 11)
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        assertTrue(controlla() is ListenableWorker.Result.Success)
        val notifica = notifiche.single()
        assertEquals("Update available: Note Rapide 1.2.0", notifica.extras.getString("android.title"))
        val intento = shadowOf(notifica.contentIntent).savedIntent
        assertEquals(MainActivity::class.java.name, intento.component?.className)
        assertTrue(intento.getBooleanExtra(ControlloAggiornamenti.APRI_AGGIORNAMENTI, false))
        // Clearing what was posted means the second run's count shows only new posts, so zero
        // proves the version was remembered.
        app.getSystemService(NotificationManager::class.java).cancelAll()
        controlla()
        assertEquals(0, notifiche.size)
    }

    @Test
    fun withoutPermissionNothingIsPostedNorRecorded() {
        installa("eu.taldevo.note", 11)
        shadowOf(app).denyPermissions(Manifest.permission.POST_NOTIFICATIONS)
        controlla()
        assertEquals(0, notifiche.size)
        // One post after granting shows that the denied run remembered nothing.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        controlla()
        assertEquals(1, notifiche.size)
    }

    @Test
    fun anUnreadableCatalogueRetries() {
        server.ferma()
        assertEquals(ListenableWorker.Result.retry(), controlla())
    }
}
