package eu.taldevo.appstore

import android.app.Application
import android.content.pm.PackageInfo
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import eu.taldevo.accesso.Forziere
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stubs.ServerNegozio

/** Base of the tests: the store server's replacement on this machine, and a way to start signed in. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
abstract class ProvaNegozio {
    @get:Rule
    val compose = createEmptyComposeRule()
    val app: Application = ApplicationProvider.getApplicationContext()
    lateinit var server: ServerNegozio

    @Before
    fun avviaServer() {
        server = ServerNegozio()
        System.setProperty("appstore.catalogo", server.indirizzo)
        System.setProperty("appstore.api", server.indirizzo)
    }

    @After
    fun fermaServer() {
        server.ferma()
        System.clearProperty("appstore.catalogo")
        System.clearProperty("appstore.api")
    }

    fun entra(email: String = "anna@example.com", nome: String = "Anna Bianchi", codice: String = "utente-anna") =
        Forziere(app).salva(email, nome, "token-$codice", codice)

    /** Waits until a node shows the text (or, with parte, a text holding it). */
    fun aspetta(testo: String, parte: Boolean = false) =
        compose.waitUntil(10_000) { compose.onAllNodesWithText(testo, substring = parte).fetchSemanticsNodes().isNotEmpty() }

    /** An installed package, as the device would report it. */
    fun installa(pacchetto: String, codice: Long) =
        shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = pacchetto; longVersionCode = codice })

    /** Waits until the condition holds, letting the app's coroutines and the UI run meanwhile. */
    fun finche(condizione: () -> Boolean) {
        val fine = System.currentTimeMillis() + 10_000
        while (!condizione()) {
            check(System.currentTimeMillis() < fine) { "condition not met in 10 s" }
            Thread.sleep(20)
            compose.waitForIdle()
        }
    }

    fun avvia(): ActivityScenario<MainActivity> = ActivityScenario.launch(MainActivity::class.java)
}
