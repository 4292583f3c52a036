/*
 * Checks two rules under ProvaNegozio's setup: the Stato that Catalogo.stato gives an entry on
 * this phone, and the message text that RecensioniApi failures carry. The voce helper builds each
 * entry, and every assertion overrides one of its defaults. Order matters: the first two states
 * are read before installa, the rest after it, and the reviews test runs before and after entra
 * and then against a throwaway local server.
 */
package eu.taldevo.appstore

import com.sun.net.httpserver.HttpServer
import eu.taldevo.appstore.data.Catalogo
import eu.taldevo.appstore.data.RecensioniApi
import eu.taldevo.appstore.data.Stato
import eu.taldevo.appstore.data.Voce
import java.net.InetSocketAddress
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/**
 * Defaults describe an entry that is available, with package eu.taldevo.note, version code 12, a
 * download url and no fingerprint or hash.
 */
fun voce(chiave: String = "note", pacchetto: String? = "eu.taldevo.note", codice: Long? = 12, disponibile: Boolean = true,
         url: String? = "http://127.0.0.1/apk/note.apk", impronta: String? = null, sha256: String? = null) =
    Voce(chiave, chiave, "", "", "app", pacchetto, null, "", null, null, emptyList(), disponibile, codice, "1.2", sha256,
        null, null, url, impronta, null, 0)

/** The rules the jobs rest on: an entry's state on this phone, and how the reviews' server errors are read. */
class RegoleTest : ProvaNegozio() {
    @Test
    fun statoOfAnEntry() {
        assertEquals(Stato.DaInstallare, Catalogo.stato(app, voce()))
        // A null url gives NonDisponibile even though disponibile is still true.
        assertEquals(Stato.NonDisponibile, Catalogo.stato(app, voce(url = null)))
        installa("eu.taldevo.note", 11)
        // Installed code 11 against catalogue code 12 gives DaAggiornare, which carries the
        // installed code 11.
        assertEquals(Stato.DaAggiornare(11), Catalogo.stato(app, voce()))
        assertEquals(Stato.Aggiornata, Catalogo.stato(app, voce(codice = 11)))
        // An installed package whose entry is not available is still expected to be Aggiornata.
        assertEquals(Stato.Aggiornata, Catalogo.stato(app, voce(disponibile = false)))
        // Any fingerprint set on the entry is expected to give FirmaDiversa for this installed
        // package.
        assertEquals(Stato.FirmaDiversa, Catalogo.stato(app, voce(impronta = "ab12")))
    }

    @Test
    fun reviewsErrorsAreReadable() {
        val api = RecensioniApi(app)
        // Nobody signed in: no bearer token, and the client's own 401 message.
        assertEquals("You need to sign in with your SoWay account.",
            assertThrows(RuntimeException::class.java) { api.mia("note") }.message)
        entra()
        // A vote of 0 is outside 1 to 5, and the expected message is the server's error text
        // passed through unchanged.
        assertEquals("Il voto va da 1 a 5.",
            assertThrows(RuntimeException::class.java) { api.scrivi("note", 0, "bella", null) }.message)
        // Port 0 lets the system choose a free port, which is read back from html.address.
        val html = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        // Status 502 with a 5-byte body that is not JSON, so the client cannot read an error field
        // from it.
        html.createContext("/") { it.sendResponseHeaders(502, 5); it.responseBody.use { o -> o.write("<html".toByteArray()) } }
        html.start()
        // The property is set before a fresh RecensioniApi is built in the assertion below,
        // instead of reusing api.
        System.setProperty("appstore.api", "http://127.0.0.1:${html.address.port}")
        try {
            assertEquals("SoWay is not responding (502).",
                assertThrows(RuntimeException::class.java) { RecensioniApi(app).leggi("note") }.message)
        } finally {
            // Stopping in finally closes the server even when the assertion fails.
            html.stop(0)
        }
    }
}
