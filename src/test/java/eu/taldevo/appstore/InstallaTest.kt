/*
 * Exercises Installatore from the detail screen, the missing-permission path, a digest mismatch
 * and the Updates section's update-all button. Each case is judged by the sessions on the single
 * PackageInstaller captured at construction.
 */
package eu.taldevo.appstore

import android.content.Intent
import android.provider.Settings
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import eu.taldevo.appstore.data.Catalogo
import eu.taldevo.appstore.data.ControlloAggiornamenti
import eu.taldevo.appstore.data.Installatore
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** J10 install and J11 updates: the file reaches Android's PackageInstaller, or the reason why not. */
class InstallaTest : ProvaNegozio() {
    // Taken once, before the app's first use: Android makes it lazily, and a second copy would hold other sessions.
    private val installer = app.packageManager.packageInstaller

    @Test
    fun installFromTheDetail() {
        entra()
        // With the grant in place, tapping Install leads straight to the download and a session.
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        avvia().use {
            aspetta("Note Rapide")
            compose.onNodeWithText("Note Rapide").performClick()
            aspetta("Install")
            compose.onNodeWithText("Install").performClick()
            // The download runs in a coroutine, so the test polls until a session exists.
            finche { installer.allSessions.isNotEmpty() }
            assertEquals("eu.taldevo.note", installer.allSessions.single().appPackageName)
        }
    }

    @Test
    fun withoutThePermissionItIsAskedFor() {
        entra()
        // Without the grant, tapping Install starts the system settings screen and no session is
        // created.
        shadowOf(app.packageManager).setCanRequestPackageInstalls(false)
        avvia().use { scenario ->
            aspetta("Note Rapide")
            compose.onNodeWithText("Note Rapide").performClick()
            aspetta("Install")
            compose.onNodeWithText("Install").performClick()
            scenario.onActivity {
                assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(it).nextStartedActivity.action)
            }
        }
        assertEquals(0, installer.allSessions.size)
    }

    @Test
    fun aFileThatDoesNotMatchIsNotInstalled() {
        val voce = Catalogo.leggi().first { it.chiave == "note" }
        assertEquals("The downloaded file does not match: install cancelled.",
            runBlocking { Installatore.scaricaEInstalla(app, voce.copy(sha256 = "0".repeat(64))) })
        assertEquals(0, installer.allSessions.size)
        // The unchanged entry downloads, matches and commits, so the result is null.
        assertNull(runBlocking { Installatore.scaricaEInstalla(app, voce) })
    }

    @Test
    fun updatesSectionUpdatesAll() {
        entra()
        // Three installed versions. The count of 2 below means two of them are older than the
        // catalogue's and the weather entry is not.
        installa("eu.taldevo.note", 11)
        installa("eu.taldevo.meteo", 7)
        installa("eu.taldevo.bolle", 1)
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        val intento = Intent(app, MainActivity::class.java).putExtra(ControlloAggiornamenti.APRI_AGGIORNAMENTI, true)
        ActivityScenario.launch<MainActivity>(intento).use {
            aspetta("Update all (2)")
            compose.onNodeWithText("Note Rapide").assertExists()
            compose.onNodeWithText("Meteo Chiaro").assertDoesNotExist()
            compose.onNodeWithText("Update all (2)").performClick()
            // Update all starts one session per outdated app, so the test waits for both sessions
            // before comparing package names.
            finche { installer.allSessions.size == 2 }
            assertEquals(setOf("eu.taldevo.note", "eu.taldevo.bolle"), installer.allSessions.map { it.appPackageName }.toSet())
        }
    }
}
