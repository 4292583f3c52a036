// The start of the app here. Its host is Robolectric, so this launcher does the host's part and no more: it starts
// the store server's replacement, launches MainActivity under Robolectric with the stand-ins, prints the texts on
// the first screen and saves a screenshot to target/avvio.png. Run it with the README's start command.
package stubs

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onRoot
import androidx.test.core.app.ActivityScenario
import eu.taldevo.appstore.MainActivity
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
class Avvio {
    @get:Rule
    val compose = createEmptyComposeRule()

    private fun testi(nodo: SemanticsNode): List<String> =
        nodo.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } + nodo.children.flatMap { testi(it) }

    @Test
    fun avvia() {
        val server = ServerNegozio()
        System.setProperty("appstore.catalogo", server.indirizzo)
        System.setProperty("appstore.api", server.indirizzo)
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            compose.waitForIdle()
            testi(compose.onRoot(useUnmergedTree = true).fetchSemanticsNode()).forEach { println(it) }
            scenario.onActivity { activity ->
                val vista = activity.window.decorView
                val bitmap = Bitmap.createBitmap(vista.width, vista.height, Bitmap.Config.ARGB_8888)
                vista.draw(Canvas(bitmap))
                File("target/avvio.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
                println("screenshot: target/avvio.png")
            }
        }
        server.ferma()
    }
}
