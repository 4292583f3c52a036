/*
 * Checks the signed-in catalogue, the failure-and-retry path, the detail screen with its back
 * button, and the drawer's sections and sign-out. Each test starts MainActivity against a local
 * ServerNegozio and waits for texts to appear.
 */
package eu.taldevo.appstore

import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import stubs.ServerNegozio
import org.junit.Test

/** J7 drawer, J8 catalogue and J9 detail, through MainActivity against the server's replacement. */
class CatalogoTest : ProvaNegozio() {
    @Test
    fun listsAppsAndGamesByTab() {
        entra()
        avvia().use {
            aspetta("Note Rapide")
            compose.onNodeWithText("Hi, Anna").assertExists()
            compose.onNodeWithText("Appunti veloci, anche offline").assertExists()
            compose.onNodeWithText("Meteo Chiaro").assertExists()
            compose.onAllNodesWithText("Not installed").onFirst().assertExists()
            // The apps tab leaves out the game entry, and the games tab leaves out the app
            // entries.
            compose.onNodeWithText("Bolle").assertDoesNotExist()
            compose.onNodeWithText("Games").performClick()
            aspetta("Bolle")
            compose.onNodeWithText("Not available").assertExists()
            compose.onNodeWithText("Meteo Chiaro").assertDoesNotExist()
        }
    }

    @Test
    fun showsTheFailureAndRetries() {
        entra()
        // Stopping the server before launch makes the catalogue load fail, so the Retry button
        // appears.
        server.ferma()
        avvia().use {
            aspetta("Retry")
            server = ServerNegozio()
            // The new server has its own indirizzo, so the property the catalogue reads is pointed
            // at it before retrying.
            System.setProperty("appstore.catalogo", server.indirizzo)
            compose.onNodeWithText("Retry").performClick()
            aspetta("Note Rapide")
        }
    }

    @Test
    fun opensTheDetailAndGoesBack() {
        entra()
        avvia().use {
            aspetta("Note Rapide")
            compose.onNodeWithText("Note Rapide").performClick()
            aspetta("Scrivi, cerca e ritrova i tuoi appunti in un attimo.")
            compose.onNodeWithText("Working With Web").assertExists()
            compose.onNodeWithText("Install").assertExists()
            compose.onNodeWithText("What's new: Ricerca più veloce.").assertExists()
            // This is a substring match because the version sits inside a longer text. onFirst is
            // used because more than one node may hold it.
            compose.onAllNodesWithText("Version 1.2.0", substring = true).onFirst().assertExists()
            compose.onNodeWithContentDescription("Back").performClick()
            aspetta("Hi, Anna")
        }
    }

    @Test
    fun drawerSwitchesSectionsAndSignsOut() {
        entra()
        avvia().use {
            aspetta("Note Rapide")
            compose.onNodeWithContentDescription("Menu").performClick()
            compose.onNodeWithText("Updates").performClick()
            // With nothing installed, the Updates section finds nothing to update.
            aspetta("All apps are up to date.")
            compose.onAllNodes(hasClickAction()).onFirst().performClick()
            compose.onNodeWithText("Sign out").performClick()
            aspetta("Continue with Google")
        }
    }
}
