/*
 * Drives the sign-in paths through MainActivity under Robolectric: Google followed by a number
 * confirmation, email and password, email sign-up followed by a number code, and a confirmation
 * finished by another Accesso instance. Codes are read back from the Accesso log tag through
 * ultimoCodice. The last test calls the screen's handler functions directly, with no UI, and
 * checks the error text and how often the signed-in callback runs.
 */
package eu.taldevo.appstore

import android.accounts.Account
import android.accounts.AccountManager
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import eu.taldevo.accesso.Accesso
import eu.taldevo.accesso.Forziere
import eu.taldevo.accesso.Google
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

/** J2-J6: every way in, through AccessoScreen and the stand-in sign-in library. */
class AccessoTest : ProvaNegozio() {
    private fun scrivi(campo: String, testo: String) = compose.onNodeWithText(campo).performTextInput(testo)

    private fun tocca(testo: String) = compose.onNodeWithText(testo).performClick()

    /**
     * Registers a Google-type account on the shadow AccountManager, so the Google option has an
     * account to pick.
     */
    private fun aggiungiGoogle(email: String) =
        shadowOf(AccountManager.get(app)).addAccount(Account(email, "com.google"))

    /** An account made through the stand-in's own sign-up, then signed out. */
    private fun contoConPassword() {
        val accesso = Accesso(Forziere(app))
        // Sign-up returns a wait for the email code. Confirming that code returns the next wait,
        // for the number code, and confirming that one finishes the sign-up.
        val email = accesso.registra("carla@example.com", "Carla Verdi", "password1", "+393331112223")
        val wa = accesso.controllaCodice(ultimoCodice(), email.attesa!!)
        assertTrue(accesso.controllaCodice(ultimoCodice(), wa.attesa!!).riuscito)
        // Signs out so the app opens on the sign-in screen while the account still exists.
        Forziere(app).esci()
    }

    @Test
    fun googleAsksTheNumberOnceThenLetsIn() {
        aggiungiGoogle("anna@example.com")
        avvia().use {
            tocca("Continue with Google")
            aspetta("Your number is missing")
            scrivi("Number with country code", "3331234567")
            tocca("Send the WhatsApp code")
            aspetta("Write the number with the country code.")
            compose.onNodeWithText("Number with country code").performTextReplacement("+39 333 123 4567")
            tocca("Send the WhatsApp code")
            aspetta("Check WhatsApp")
            scrivi("Six-digit code", ultimoCodice())
            tocca("Sign in")
            aspetta("Hi, anna")
            compose.onNodeWithContentDescription("Menu").performClick()
            tocca("Sign out")
            aspetta("Continue with Google")
            // On the second Google sign-in the number is already known, so the greeting comes
            // without asking for it again.
            tocca("Continue with Google")
            aspetta("Hi, anna")
        }
    }

    @Test
    fun completingRefusesAnotherGoogleAccount() {
        aggiungiGoogle("anna@example.com")
        // A different account is already stored as signed in, with empty token and code, so
        // picking the Google account must be refused as another one.
        Forziere(app).salva("bruno@example.com", "Bruno", "", "")
        avvia().use {
            aspetta("Note Rapide")
            tocca("Note Rapide")
            // The reviews' summary comes in above the button and moves it: tap once it is there.
            aspetta("☆ · 0 reviews")
            compose.onNodeWithText("Sign in with your SoWay account to write a review").tocca()
            aspetta("Continue with Google")
            tocca("Continue with Google")
            aspetta("You picked anna@example.com, but you are signed in as bruno@example.com. Pick the same account.")
        }
    }

    @Test
    fun emailAndPassword() {
        contoConPassword()
        avvia().use {
            tocca("Sign in with email and password")
            scrivi("Email", "carla")
            scrivi("Password", "password1")
            tocca("Sign in")
            aspetta("Write your email.")
            // performTextInput appends, so the field now holds the full address. The password
            // becomes password1x, which gets the wrong-credentials message.
            scrivi("Email", "@example.com")
            scrivi("Password", "x")
            tocca("Sign in")
            aspetta("Wrong email or password.")
            // Five characters fail the eight-character rule. The ten-character password1x passed
            // that rule and was refused only as wrong.
            compose.onNodeWithText("Password").performTextReplacement("short")
            tocca("Sign in")
            aspetta("The password has at least 8 characters.")
            compose.onNodeWithText("Password").performTextReplacement("password1")
            tocca("Sign in")
            aspetta("Hi, Carla")
        }
    }

    @Test
    fun signUpWithEmailThenWhatsApp() {
        avvia().use {
            tocca("Sign up with email")
            scrivi("Name", "Dario Neri")
            scrivi("Email", "dario@example.com")
            scrivi("Choose a password (at least 8 characters)", "segreta123")
            // A 00 prefix is refused: the number must start with the plus sign and the country
            // code.
            scrivi("Number with country code", "00393331234567")
            tocca("Send me the code by email")
            aspetta("Write the number with the country code, e.g. +393331234567.")
            compose.onNodeWithText("Number with country code").performTextReplacement("+393331234567")
            tocca("Send me the code by email")
            aspetta("Check your email")
            tocca("Change method")
            aspetta("Continue with Google")
            tocca("Sign up with email")
            scrivi("Name", "Dario Neri")
            scrivi("Email", "dario@example.com")
            scrivi("Choose a password (at least 8 characters)", "segreta123")
            scrivi("Number with country code", "+393331234567")
            tocca("Send me the code by email")
            aspetta("Check your email")
            scrivi("Six-digit code", ultimoCodice())
            tocca("Sign in")
            aspetta("Check WhatsApp")
            scrivi("Six-digit code", "123")
            tocca("Sign in")
            aspetta("The code has six digits.")
            // Each code sent adds one log entry under Accesso, so comparing the count before and
            // after the resend proves exactly one new code was sent.
            val codici = ShadowLog.getLogsForTag("Accesso").size
            tocca("Nothing arrived? Send anyway")
            aspetta("We sent you a new code.")
            assertEquals(codici + 1, ShadowLog.getLogsForTag("Accesso").size)
            compose.onNodeWithText("Six-digit code").performTextReplacement(ultimoCodice())
            tocca("Sign in")
            aspetta("Hi, Dario")
        }
    }

    @Test
    fun aConfirmationMadeElsewhereLetsIn() {
        aggiungiGoogle("anna@example.com")
        avvia().use {
            tocca("Continue with Google")
            aspetta("Your number is missing")
            scrivi("Number with country code", "+393331234567")
            tocca("Send the WhatsApp code")
            aspetta("Check WhatsApp")
            // The reply on WhatsApp, seen from another Accesso.
            val log = ShadowLog.getLogsForTag("Accesso").last().msg
            // The wait id is cut from the last log message, between "(attesa " and the next ")".
            val id = log.substringAfter("(attesa ").substringBefore(')')
            // A second Accesso over the same Forziere confirms the number, as if the reply had
            // come from elsewhere.
            Accesso(Forziere(app)).confermaNumero(Accesso.Attesa(id, "whatsapp", null, null), ultimoCodice())
            // Moves the Compose test clock 3.5 s ahead so time-driven work on the waiting screen
            // runs and notices the confirmation.
            compose.mainClock.advanceTimeBy(3_500)
            aspetta("Hi, anna")
        }
    }

    @Test
    fun actionsBesideTheScreen() = runBlocking {
        contoConPassword()
        val accesso = Accesso(Forziere(app))
        // Five independent states, destructured in order into token, email, nome, errore and
        // suggerito.
        val stati = List(5) { mutableStateOf<String?>(null) }
        val (token, email, nome, errore, suggerito) = stati
        var entrato = 0
        // coroutineScope returns only after every coroutine the handler launched in it has
        // finished, so the assertion below sees its result.
        coroutineScope { AccessoScreenOnInvia(null, accesso, this, token, email, nome, { entrato++ }, errore)("", "carla@example.com", "sbagliata", "") }
        assertEquals("Wrong email or password.", errore.value)
        coroutineScope { AccessoScreenOnInvia(null, accesso, this, token, email, nome, { entrato++ }, errore)("", "carla@example.com", "password1", "") }
        // entrato counts calls of the signed-in callback: here one, after the right password.
        assertEquals(1, entrato)
        val id = Google.Identita("tok", "elena@example.com", "elena", "https://accounts.google.com", "42")
        // For a Google identity with no number yet, the suggested name is stored and the missing
        // number is reported.
        coroutineScope { AccessoScreenOnSuggerisciNome(Passo.Telefono(id), accesso, this, token, email, nome, { entrato++ }, errore)("Elena Rossi") }
        assertEquals("Your number is missing.", errore.value)
        assertEquals("Elena Rossi", nome.value)
        val attesa = accesso.accedi("elena@example.com", "+393339998887", "Elena Rossi", id.iss, id.sub).attesa!!
        // Builds a new handler for each scope, since each coroutineScope block supplies its own.
        val approvate = { scope: CoroutineScope ->
            AccessoScreenOnApprovate(Passo.Codice(attesa, id), token, email, nome, accesso, scope, errore, { entrato++ }, suggerito)
        }
        // Before confirmation the check fails with a message. After confermaNumero the same check
        // signs in, and entrato reaches 2.
        coroutineScope { approvate(this)() }
        assertEquals("The number is not confirmed yet.", errore.value)
        accesso.confermaNumero(attesa, ultimoCodice())
        coroutineScope { approvate(this)() }
        assertEquals(2, entrato)
    }
}
