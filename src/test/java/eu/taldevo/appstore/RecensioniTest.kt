/*
 * Walks through reviews and the beta application on an app's detail, always after the review
 * summary has loaded so taps do not land on moving nodes. Nodes further down the long detail are
 * scrolled to before use. Results are checked on screen or, for reports, in what ServerNegozio
 * recorded. One test starts from an email with no session and completes sign-in from the review
 * button.
 */
package eu.taldevo.appstore

import android.accounts.Account
import android.accounts.AccountManager
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import eu.taldevo.accesso.Forziere
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

/** J12 reviews and J13 beta application, in the detail of an app, against the server's replacement. */
class RecensioniTest : ProvaNegozio() {
    /**
     * Scrolls the first scrollable container until a node with exactly this text is shown.
     */
    private fun vaiA(testo: String) {
        compose.onAllNodes(hasScrollToNodeAction()).onFirst().performScrollToNode(hasText(testo))
    }

    private fun apriNote() {
        aspetta("Note Rapide")
        compose.onNodeWithText("Note Rapide").performClick()
        // Once the reviews' summary is in, nothing moves under a tap.
        aspetta(" reviews", parte = true)
    }

    @Test
    fun writeReplyAndReport() {
        entra()
        avvia().use {
            apriNote()
            vaiA("Publish")
            // The exact match skips the summary text, so index 3 is the fourth empty star. That
            // makes a 4-star vote, later shown as ★★★★ and counted in "4 ★: 1".
            compose.onAllNodesWithText("☆")[3].tocca()
            compose.onNodeWithText("Your review").performTextInput("Utile ogni giorno")
            compose.onNodeWithText("Publish").tocca()
            aspetta("Your review (pubblicata): ★★★★ Utile ogni giorno")
            // One 4-star review gives an average of 4.0 and a count of 1.
            aspetta("★ 4.0 · 1 reviews")
            compose.onNodeWithText("4 ★: 1").assertExists()
            vaiA("Reply")
            compose.onAllNodesWithText("Reply").onFirst().tocca()
            compose.onNodeWithText("Your reply").performTextInput("Grazie!")
            compose.onNodeWithText("Send").tocca()
            aspetta("Grazie!")
            // onLast picks a different Reply button from the one tapped first.
            compose.onAllNodesWithText("Reply").onLast().tocca()
            compose.onNodeWithText("Your reply").performTextInput("Prego")
            compose.onNodeWithText("Send").tocca()
            aspetta("Prego")
            compose.onAllNodesWithText("Report").onFirst().tocca()
            compose.onNodeWithText("Reason").performTextInput("spam")
            compose.onNodeWithText("Send").tocca()
            aspetta("Thanks, the report was received.")
            // The report reaches the server with its reason in the motivo field.
            assertEquals("spam", server.segnalazioni.single().getString("motivo"))
            vaiA("Change your review")
            // Changing the published review adds the edited mark to it.
            compose.onNodeWithText("Change your review").tocca()
            aspetta(" · edited", parte = true)
        }
    }

    @Test
    fun withoutSowayTheAccountIsCompletedFirst() {
        // An email without a SoWay session, as alignment from a sister app can leave it.
        Forziere(app).salva("anna@example.com", "Anna Bianchi", "", "")
        // The Google account has the stored address, so picking it is accepted rather than refused
        // as another account.
        shadowOf(AccountManager.get(app)).addAccount(Account("anna@example.com", "com.google"))
        avvia().use {
            apriNote()
            vaiA("Sign in with your SoWay account to write a review")
            compose.onNodeWithText("Sign in with your SoWay account to write a review").tocca()
            compose.onNodeWithText("Continue with Google").tocca()
            aspetta("Send the WhatsApp code")
            compose.onNodeWithText("Number with country code").performTextInput("+393331234567")
            compose.onNodeWithText("Send the WhatsApp code").tocca()
            aspetta("Six-digit code")
            compose.onNodeWithText("Six-digit code").performTextInput(ultimoCodice())
            compose.onNodeWithText("Sign in").tocca()
            aspetta("Reviews")
            // Reaching Publish shows that the write form is open after sign-in.
            vaiA("Publish")
        }
    }

    @Test
    fun applyWriteAndWithdraw() {
        entra()
        avvia().use {
            apriNote()
            vaiA("Offer yourself as a Google Beta Tester")
            compose.onNodeWithText("Offer yourself as a Google Beta Tester").tocca()
            // The application form shows the signed-in address.
            compose.onNodeWithText("anna@example.com").assertExists()
            compose.onNodeWithText("A note").performTextInput("Pixel 8")
            compose.onNodeWithText("Apply").tocca()
            aspetta("Done: the developer will answer you here.")
            // The new application starts in the in_attesa state with the applicant's address.
            aspetta("State: in_attesa · anna@example.com")
            compose.onNodeWithText("Your application").assertExists()
            compose.onNodeWithText("Write to the developer").performTextInput("Quando esce?")
            compose.onNodeWithText("Send").tocca()
            aspetta("You: Quando esce?")
            compose.onNodeWithText("Withdraw").tocca()
            // After withdrawal the offer button is back.
            aspetta("Offer yourself as a Google Beta Tester")
        }
    }
}

/** A tap, once the long detail has been scrolled to the node. */
fun SemanticsNodeInteraction.tocca() = performScrollTo().performClick()

/** The last code the stand-in sign-in library "sent" (it writes them to the log). */
fun ultimoCodice(): String = ShadowLog.getLogsForTag("Accesso").last().msg.takeLast(6)
