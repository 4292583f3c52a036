/*
 * Runs a multi-step sign-in screen in which the state value `passo` chooses what the card shows:
 * the start panel or password form, a phone-number panel after Google sign-in, or a code panel.
 * Most calls to `Accesso` go through `lavora`, which blocks re-entry with `inCorso`, runs the
 * block in a coroutine and turns the returned `Accesso.Esito` into either navigation or a message.
 * A success calls `onEntrato`, a pending `attesa` opens the code step, and an empty message with a
 * Google identity opens the phone step. `ModuloPassword` and `PassoCodice` only check input
 * locally and report back through callbacks, although the code step also polls for a confirmation
 * and sends resend requests itself. Phone numbers always pass through `pulisciNumero` and then
 * `numeroValido` before being sent.
 */
package eu.taldevo.appstore

import android.app.Activity
import android.util.Patterns
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import eu.taldevo.accesso.Accesso
import eu.taldevo.accesso.Forziere
import eu.taldevo.accesso.Google
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Schermata di accesso: Google, email e password, codice per email o su WhatsApp.
 */
@Composable
fun AccessoScreen(completa: Boolean, onEntrato: () -> Unit) {
    // Each helper is remembered, so it survives recomposition and is shared by every callback in
    // this screen.
    val context = LocalContext.current
    // The same `forziere` is used by `accesso` and read directly in `conGoogle` for the email that
    // is already signed in.
    val forziere = remember { Forziere(context) }
    val accesso = remember { Accesso(forziere) }
    val google = remember { Google(context) }
    val scope = rememberCoroutineScope()

    // Holds the current step, and the `when` in the card switches on it; it is reset to `Inizio`
    // only by the back actions.
    var passo by remember { mutableStateOf<Passo>(Passo.Inizio) }
    // Holds the single message line shown under every step; an empty string shows nothing.
    var avviso by remember { mutableStateOf("") }
    // Chooses the message colour: the error colour when true, the primary colour otherwise.
    var errore by remember { mutableStateOf(true) }
    // Disables the main buttons and makes `lavora` drop new requests while a block is running.
    var inCorso by remember { mutableStateOf(false) }

    // Sets text and colour together, so a message is never shown with the colour of the previous
    // one; the default is the error colour.
    fun mostra(messaggio: String, comeErrore: Boolean = true) {
        avviso = messaggio
        errore = comeErrore
    }

    /** Esegue il blocco mostrando il messaggio, poi porta l'esito nella UI. */
    fun lavora(messaggio: String, id: Google.Identita? = null, blocco: suspend () -> Accesso.Esito?) {
        // A second tap while a block runs is ignored, not queued.
        if (inCorso) return
        // Set before launching, so a tap in the same frame already sees the flag.
        inCorso = true
        // The progress text uses the non-error colour.
        mostra(messaggio, false)
        scope.launch {
            // Any exception from the block, including the cast in `conGoogle`, becomes a failed
            // `Esito` whose message has the prefix followed by the exception text.
            val esito = try {
                blocco()
            } catch (e: Exception) {
                Accesso.Esito(false, t("Qualcosa non ha funzionato: ", "Something went wrong: ") + e.message)
            }
            // Cleared before branching, so the buttons come back on success, on failure and on a
            // null result.
            inCorso = false
            // The order of the branches matters: success wins over a pending `attesa`, and the
            // phone-step branch is reached only when the result failed with no `attesa`. A null
            // result, for example a cancelled Google sheet, just clears the message.
            when {
                esito == null -> avviso = ""
                esito.riuscito -> onEntrato()
                esito.attesa != null -> {
                    // Senza identità Google si tiene quella del passo del telefono, se c'è.
                    passo = Passo.Codice(esito.attesa!!, id ?: (passo as? Passo.Telefono)?.id)
                    mostra(esito.messaggio)
                }
                // Account Google senza numero: si passa a chiederlo.
                esito.messaggio.isEmpty() && id != null -> {
                    passo = Passo.Telefono(id)
                    avviso = ""
                }
                else -> mostra(esito.messaggio)
            }
        }
    }

    // `lavora` gets no identity here, so the block switches to the phone step itself when needed.
    fun conGoogle() = lavora(t("Un momento...", "One moment...")) {
        // A context that is not an Activity makes this cast throw, and `lavora` shows that as a
        // failure.
        when (val e = google.entra(context as Activity, false)) {
            is Google.Esito.Annullato -> null
            is Google.Esito.Fallito -> Accesso.Esito(false, e.messaggio)
            is Google.Esito.Riuscito -> {
                val id = e.identita
                val entrato = forziere.email
                // Per completare un account già aperto serve lo stesso account Google.
                if (completa && !entrato.isNullOrBlank() && !entrato.equals(id.email, ignoreCase = true)) {
                    Accesso.Esito(false, t(
                        "Hai scelto ${id.email}, ma sei dentro come $entrato. Scegli lo stesso account.",
                        "You picked ${id.email}, but you are signed in as $entrato. Pick the same account."))
                } else withContext(Dispatchers.IO) { accediConGoogleId(accesso, id) } ?: run {
                    passo = Passo.Telefono(id)
                    Accesso.Esito(false, "")
                }
            }
        }
    }

    // The column scrolls, so the card and its fields stay reachable on short screens.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Spacer(Modifier.height(24.dp))
        Image(
            painter = painterResource(id = R.drawable.logo_www),
            contentDescription = null,
            modifier = Modifier.size(72.dp),
        )
        Spacer(Modifier.height(12.dp))
        Text("WWW App Store", fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.headlineSmall)
        Text(
            text = t("Le app e i giochi di Working With Web.", "The apps and games of Working With Web."),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodyMedium,
        )

        Spacer(Modifier.height(24.dp))
        Card(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(16.dp),
            colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
            elevation = CardDefaults.cardElevation(2.dp),
        ) {
            Column(
                modifier = Modifier.padding(20.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // `p` is a local copy, so the smart casts below work on the delegated `passo`.
                when (val p = passo) {
                    is Passo.Inizio, is Passo.Password -> {
                        // null: scelta iniziale; true: registrazione; false: accesso con password.
                        var modulo by remember { mutableStateOf<Boolean?>(null) }
                        val nuovo = modulo
                        if (nuovo != null) {
                            ModuloPassword(
                                nuovo = nuovo,
                                inCorso = inCorso,
                                onIndietro = { modulo = null },
                                onErrore = { mostra(it) },
                                onInvia = { nome, email, password, telefono ->
                                    if (nuovo) {
                                        // On success, registration returns an `attesa` for the
                                        // email code, which opens the code step.
                                        lavora(t("Ti invio il codice...", "Sending the code...")) {
                                            accesso.registra(email, nome, password, telefono)
                                        }
                                    } else {
                                        // Password sign-in either enters directly or returns an
                                        // `attesa`, which is handled by the same branches of
                                        // `lavora`.
                                        lavora(t("Un momento...", "One moment...")) { accesso.entra(email, password) }
                                    }
                                },
                            )
                        } else {
                            Text(
                                t("Entra. Il tuo account è lo stesso di tutto il registro.",
                                    "Sign in. Your account is the same across the whole registry."),
                                style = MaterialTheme.typography.bodyMedium,
                            )
                            Button(
                                onClick = { conGoogle() },
                                modifier = Modifier.fillMaxWidth(),
                                enabled = !inCorso,
                            ) {
                                Text(
                                    text = t("Continua con Google", "Continue with Google"),
                                    fontWeight = FontWeight.SemiBold,
                                )
                            }
                            OutlinedButton(
                                onClick = { modulo = false },
                                modifier = Modifier.fillMaxWidth(),
                                enabled = !inCorso,
                            ) {
                                Text(t("Entra con email e password", "Sign in with email and password"))
                            }
                            OutlinedButton(
                                onClick = { modulo = true },
                                modifier = Modifier.fillMaxWidth(),
                                enabled = !inCorso,
                            ) {
                                Text(t("Registrati con email", "Sign up with email"))
                            }
                            Text(
                                t("Col numero ti arriva un codice su WhatsApp: rispondi a quel messaggio col codice, o scrivilo qui.",
                                    "With your number you get a code on WhatsApp: reply to that message with the code, or write it here."),
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                                style = MaterialTheme.typography.bodySmall,
                            )
                        }
                    }

                    is Passo.Telefono -> {
                        // Keyed on `p`, so a new `Telefono` step starts with an empty field.
                        var numero by remember(p) { mutableStateOf("") }
                        Text(
                            t("Il tuo numero", "Your number"),
                            fontWeight = FontWeight.SemiBold,
                            style = MaterialTheme.typography.titleMedium,
                        )
                        // `completa` changes only the wording; the action below is the same.
                        Text(
                            if (completa) t(
                                "L'account scelto non c'è ancora: scrivi il tuo numero e te lo colleghiamo al volo. Ti serve per leggere il codice su WhatsApp.",
                                "The account you picked isn't there yet: write your number and we link it right away. You need it to read the code on WhatsApp.",
                            ) else t(
                                "È il tuo primo accesso: scrivi il tuo numero e te lo colleghiamo al volo. Ti serve per leggere il codice su WhatsApp.",
                                "It's your first sign-in: write your number and we link it right away. You need it to read the code on WhatsApp.",
                            ),
                            style = MaterialTheme.typography.bodyMedium,
                        )
                        OutlinedTextField(
                            value = numero,
                            onValueChange = { numero = it },
                            modifier = Modifier.fillMaxWidth(),
                            singleLine = true,
                            label = { Text(t("Numero con prefisso", "Number with country code")) },
                            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone),
                        )
                        Button(
                            onClick = {
                                val nums = pulisciNumero(numero)
                                if (!numeroValido(nums)) {
                                    mostra(
                                        t("Scrivi il numero col prefisso, es. +393331234567.",
                                            "Write the number with the country code, e.g. +393331234567.")
                                    )
                                } else {
                                    // Passing `p.id` keeps the Google identity in the code step,
                                    // so its back action returns here.
                                    lavora(t("Ti invio il codice...", "Sending the code..."), id = p.id) {
                                        // Identity fields come from the Google result; only the
                                        // number comes from this field.
                                        accesso.accedi(
                                            email = p.id.email,
                                            telefono = nums,
                                            nome = p.id.nome,
                                            iss = p.id.iss,
                                            sub = p.id.sub,
                                        )
                                    }
                                }
                            },
                            modifier = Modifier.fillMaxWidth(),
                            enabled = !inCorso,
                        ) {
                            Text(t("Continua", "Continue"))
                        }
                        // Going back drops the Google identity and clears the message.
                        OutlinedButton(
                            onClick = {
                                passo = Passo.Inizio
                                mostra("", false)
                            },
                            modifier = Modifier.fillMaxWidth(),
                            enabled = !inCorso,
                        ) {
                            Text(t("Torna indietro", "Go back"))
                        }
                    }

                    is Passo.Codice -> {
                        // Each callback closes over this `p`, so its `attesa` is the one shown on
                        // screen.
                        PassoCodice(
                            attesa = p.attesa,
                            inCorso = inCorso,
                            accesso = accesso,
                            onCodice = { codice ->
                                lavora(t("Controllo il codice...", "Checking the code...")
                                ) { accesso.controllaCodice(codice, p.attesa) }
                            },
                            onNumero = { numero ->
                                lavora(t("Ti preparo il WhatsApp...", "Preparing your WhatsApp...")
                                ) { accesso.iniziaTelefono(numero, "reinvia", p.attesa) }
                            },
                            onIndietro = { passo = p.id?.let { id -> Passo.Telefono(id) } ?: Passo.Inizio },
                            onEntrato = onEntrato,
                            onErrore = { m, e -> mostra(m, e) },
                        )
                    }
                }
                // Always composed, even when empty, so every step shows the latest `mostra` output
                // under its controls.
                Text(
                    text = avviso,
                    color = if (errore) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.primary,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
    }
}

/**
 * Shows the registration form when `nuovo` is true, with name, email, password and number, and the
 * password sign-in form otherwise, with email and password only. It validates locally and calls
 * `onInvia` only when every check passes. Its field state is local, so it is lost when the form
 * leaves composition.
 */
@Composable
private fun ModuloPassword(
    nuovo: Boolean,
    inCorso: Boolean,
    onIndietro: () -> Unit,
    onErrore: (String) -> Unit,
    onInvia: (nome: String, email: String, password: String, telefono: String) -> Unit,
) {
    var nome by remember { mutableStateOf("") }
    var email by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    var telefono by remember { mutableStateOf("") }

    val titolo = if (nuovo) t("Registrati con email", "Sign up with email")
        else t("Entra con email e password", "Sign in with email and password")
    Text(titolo, fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleMedium)

    if (nuovo) {
        OutlinedTextField(
            value = nome,
            onValueChange = { nome = it },
            modifier = Modifier.fillMaxWidth(),
            label = { Text(t("Nome", "Name")) },
        )
    }
    OutlinedTextField(
        value = email,
        onValueChange = { email = it },
        modifier = Modifier.fillMaxWidth(),
        label = { Text(t("Email", "Email")) },
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
    )
    OutlinedTextField(
        value = password,
        onValueChange = { password = it },
        modifier = Modifier.fillMaxWidth(),
        label = {
            Text(
                if (nuovo) t("Scegli una password (almeno 8 caratteri)", "Choose a password (at least 8 characters)")
                else "Password"
            )
        },
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
        visualTransformation = PasswordVisualTransformation(),
    )
    if (nuovo) {
        OutlinedTextField(
            value = telefono,
            onValueChange = { telefono = it },
            modifier = Modifier.fillMaxWidth(),
            label = { Text(t("Numero con prefisso", "Number with country code")) },
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone),
        )
    }
    Button(
        onClick = {
            val emailPulita = email.trim().lowercase()
            val nums = pulisciNumero(telefono)
            when {
                !Patterns.EMAIL_ADDRESS.matcher(emailPulita).matches() ->
                    onErrore(t("Scrivi la tua email.", "Write your email."))
                password.length < 8 ->
                    onErrore(t("La password ha almeno 8 caratteri.", "The password has at least 8 characters."))
                // The trimmed name needs at least two characters, so "Al" passes and " A " fails.
                nuovo && nome.trim().length < 2 ->
                    onErrore(t("Scrivi il tuo nome.", "Write your name."))
                nuovo && !numeroValido(nums) ->
                    onErrore(t("Scrivi il numero col prefisso, es. +393331234567.",
                        "Write the number with the country code, e.g. +393331234567."))
                else -> onInvia(nome.trim(), emailPulita, password, nums)
            }
        },
        modifier = Modifier.fillMaxWidth(),
        enabled = !inCorso,
    ) {
        Text(
            if (nuovo) t("Mandami il codice via email", "Send me the code by email")
            else t("Entra", "Sign in")
        )
    }
    // Unlike the submit button, going back stays enabled while a request runs.
    OutlinedButton(onClick = onIndietro, modifier = Modifier.fillMaxWidth()) {
        Text(t("Torna indietro", "Go back"))
    }
}

/** Chiede il numero se manca, altrimenti il codice arrivato per email o su WhatsApp. */
@Composable
private fun PassoCodice(
    attesa: Accesso.Attesa,
    inCorso: Boolean,
    accesso: Accesso,
    onCodice: (String) -> Unit,
    onNumero: (String) -> Unit,
    onIndietro: () -> Unit,
    onEntrato: () -> Unit,
    onErrore: (String, Boolean) -> Unit,
) {
    // Both fields are keyed on `attesa`, so a new wait state, for example after a resend, clears
    // them.
    var codice by remember(attesa) { mutableStateOf("") }
    var numero by remember(attesa) { mutableStateOf("") }
    // A separate scope for the resend button, which runs outside `lavora` and so does not change
    // `inCorso` or `passo`.
    val scope = rememberCoroutineScope()

    // "numero" asks for a number, "email" asks for the emailed code, and any other value is
    // treated as a WhatsApp code.
    when (attesa.passo) {
        "numero" -> {
            Text(
                t("Manca il tuo numero", "Your number is missing"),
                fontWeight = FontWeight.SemiBold,
                style = MaterialTheme.typography.titleMedium,
            )
            Text(
                t(
                    "Sul tuo account non c'è un numero di telefono: scrivilo, e te lo confermiamo con un codice su WhatsApp.",
                    "Your account has no phone number: write it and we confirm it with a WhatsApp code.",
                ),
                style = MaterialTheme.typography.bodyMedium,
            )
            OutlinedTextField(
                value = numero,
                onValueChange = { numero = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text(t("Numero con prefisso", "Number with country code")) },
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone),
            )
            Button(
                onClick = {
                    val nums = pulisciNumero(numero)
                    if (numeroValido(nums)) onNumero(nums)
                    else onErrore(t("Scrivi il numero col prefisso, es. +393331234567.",
                        "Write the number with the country code."), true)
                },
                modifier = Modifier.fillMaxWidth(),
                enabled = !inCorso,
            ) {
                Text(t("Manda il codice su WhatsApp", "Send the WhatsApp code"))
            }
            // Returning here leaves out the code field and the buttons below, so this branch shows
            // only the number input.
            return
        }
        "email" -> {
            Text(
                t("Controlla la tua email", "Check your email"),
                fontWeight = FontWeight.SemiBold,
                style = MaterialTheme.typography.titleMedium,
            )
            Text(
                t(
                    "Ti abbiamo mandato un codice a ${attesa.emailCoperta}. Scrivilo qui: subito dopo te ne mandiamo uno su WhatsApp.",
                    "We sent a code to ${attesa.emailCoperta}. Write it here: right after we send one on WhatsApp.",
                ),
                style = MaterialTheme.typography.bodyMedium,
            )
        }
        else -> {
            Text(
                t("Controlla WhatsApp", "Check WhatsApp"),
                fontWeight = FontWeight.SemiBold,
                style = MaterialTheme.typography.titleMedium,
            )
            // `serveTitolare` changes the text here and also hides the resend button further down.
            Text(
                if (attesa.serveTitolare) t(
                    "Il numero ${attesa.telefono} è già collegato a un altro account: scrivi il codice mandato alla sua email (${attesa.emailTitolare}).",
                    "The number ${attesa.telefono} belongs to another account: write the code sent to its email (${attesa.emailTitolare}).",
                ) else t(
                    "Ti abbiamo mandato un codice su WhatsApp al ${attesa.telefono}. Rispondi a quel messaggio con il codice, oppure scrivilo qui.",
                    "We sent a WhatsApp code to ${attesa.telefono}. Reply to that message with the code, or write it here.",
                ),
                style = MaterialTheme.typography.bodyMedium,
            )
            // In background, ogni 3 secondi: quando il codice è confermato si entra senza riscriverlo.
            LaunchedEffect(attesa) {
                // Runs only in the WhatsApp branch. It restarts when `attesa` changes and stops
                // when the step leaves composition. The first check comes after 3 seconds, and a
                // null or unsuccessful result keeps the loop going.
                while (true) {
                    delay(3000)
                    val esito = withContext(Dispatchers.IO) {
                        numeroConfermatoOrNull(accesso, attesa)
                    }
                    if (esito?.riuscito == true) {
                        // Enters directly, without going through `lavora`, so the message and
                        // `inCorso` are left as they are.
                        onEntrato()
                        break
                    }
                }
            }
        }
    }

    OutlinedTextField(
        value = codice,
        onValueChange = { codice = it.filter { c -> c.isDigit() }.take(6) },
        modifier = Modifier.fillMaxWidth(),
        label = { Text(t("Codice a sei cifre", "Six-digit code")) },
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
    )
    Button(
        onClick = {
            if (codice.length == 6) onCodice(codice)
            else onErrore(t("Il codice ha sei cifre.", "The code has six digits."), true)
        },
        modifier = Modifier.fillMaxWidth(),
        enabled = !inCorso,
    ) {
        Text(t("Entra", "Sign in"))
    }
    if (!attesa.serveTitolare) {
        OutlinedButton(
            onClick = {
                scope.launch {
                    // The email step asks for the email to be resent, and every other step uses
                    // "reinvia"; no new number is passed.
                    val tipo = if (attesa.passo == "email") "email" else "reinvia"
                    val esito = withContext(Dispatchers.IO) {
                        accesso.iniziaTelefono(null, tipo, attesa)
                    }
                    // Shows the server message, in the error colour only on failure; even if the
                    // result carries an `attesa`, the step does not change.
                    onErrore(esito.messaggio, !esito.riuscito)
                }
            },
            modifier = Modifier.fillMaxWidth(),
        ) {
            Text(t("Non arriva nulla? Manda lo stesso", "Nothing arrived? Send anyway"))
        }
    }
    // Always enabled, even while a request runs.
    OutlinedButton(onClick = onIndietro, modifier = Modifier.fillMaxWidth()) {
        Text(t("Cambia metodo", "Change method"))
    }
}

/**
 * Removes whitespace, hyphens, parentheses and dots and keeps "+", so "(+39) 333.123 4567" becomes
 * "+393331234567".
 */
private fun pulisciNumero(numero: String) = numero.trim().replace(Regex("[\\s\\-().]"), "")
/**
 * Needs a leading "+" followed by 8 to 15 digits and nothing else: "+393331234567" (12 digits)
 * passes, while "+39333" (5 digits) and "393331234567" (no plus) fail.
 */
private fun numeroValido(numero: String) = numero.matches(Regex("^\\+[0-9]{8,15}$"))
