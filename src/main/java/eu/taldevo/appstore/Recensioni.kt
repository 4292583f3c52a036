package eu.taldevo.appstore

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import eu.taldevo.accesso.Forziere
import eu.taldevo.appstore.data.Candidatura
import eu.taldevo.appstore.data.Mia
import eu.taldevo.appstore.data.Pagina
import eu.taldevo.appstore.data.Recensione
import eu.taldevo.appstore.data.RecensioniApi
import eu.taldevo.appstore.data.Risposta
import eu.taldevo.appstore.data.Voce
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** "Altre recensioni": aggiunge quelle della pagina dopo le già mostrate dell'app [chiave]. */
internal fun altreRecensioni(
    scope: CoroutineScope, api: RecensioniApi, voce: Voce, avvisa: (String) -> Unit,
    state: MutableState<List<Recensione>>, chiave: String,
) {
    scope.launch {
        val viste = state.value.map { it.id }.toSet()
        runCatching {
            withContext(Dispatchers.IO) {
                generateSequence(2) { it + 1 }.map { api.leggi(chiave, it) }
                    .first { p -> !p.altre || p.recensioni.any { it.id !in viste } }
            }
        }.onSuccess { p -> state.value = state.value + p.recensioni.filter { it.id !in viste } }
            .onFailure { avvisa(it.message ?: "") }
    }
}

/** Rilegge la prima pagina delle recensioni di [voce], poi aggiorna il resto. */
internal fun rileggiRecensioni(
    scope: CoroutineScope, aggiorna: () -> Unit, api: RecensioniApi, voce: Voce, state: MutableState<List<Recensione>>,
) {
    scope.launch {
        runCatching { withContext(Dispatchers.IO) { LeggiPagina(api, voce)(this) } }
            .onSuccess { state.value = it.recensioni }
        aggiorna()
    }
}

/** Pubblica la mia recensione con [stelle] e [testo]; riuscita, rilegge le recensioni. */
internal fun pubblicaRecensione(
    scope: CoroutineScope, avvisa: (String) -> Unit, aggiorna: () -> Unit, context: Context, voce: Voce,
    api: RecensioniApi, state: MutableState<List<Recensione>>, stelle: Int, testo: String,
) {
    scope.launch {
        inviaRecensione(avvisa, RileggiRecensioni(scope, aggiorna, api, voce, state), context, voce, api, stelle, testo,
            mutableStateOf(true))
    }
}

/** Recensioni e candidatura beta di una voce. */
@Composable
internal fun Recensioni(voce: Voce, onAccount: () -> Unit) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val api = remember { RecensioniApi(ctx) }
    var giro by remember(voce) { mutableIntStateOf(0) }
    val aggiorna: () -> Unit = { giro++ }
    var avviso by remember(voce) { mutableStateOf("") }
    val avvisa: (String) -> Unit = { avviso = it }
    val recensioni = remember(voce) { mutableStateOf<List<Recensione>>(emptyList()) }
    val pagina by produceState<Pagina?>(null, voce, giro) {
        value = runCatching { withContext(Dispatchers.IO) { LeggiPagina(api, voce)(this) } }
            .onFailure { avvisa(it.message ?: "") }.getOrNull()
        value?.let { recensioni.value = it.recensioni }
    }
    val mia by produceState<Mia?>(null, voce, giro) { value = withContext(Dispatchers.IO) { MiaPrima(api, voce)(this) } }
    val rispondi: (Recensione, String, Long?) -> Unit = { r, testo, padre ->
        scope.launch { RispondiAzione(avvisa, RileggiRecensioni(scope, aggiorna, api, voce, recensioni), api, r, testo, padre)(this) }
    }
    val segnala: (Long?, Long?, String) -> Unit = { rec, ris, motivo -> scope.launch { segnalaRecensione(avvisa, api, rec, ris, motivo) } }

    Column(Modifier.padding(16.dp).fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(t("Recensioni", "Reviews"), fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleMedium)
        pagina?.let { p ->
            Text((p.media?.let { "★ %.1f".format(it) } ?: "☆") + " · " + t("${p.conteggio} recensioni", "${p.conteggio} reviews"))
            for (n in 5 downTo 1) Row { VoceRecensioneTesto("$n ★: ${p.distribuzione[n] ?: 0}") }
        }
        if (avviso.isNotEmpty()) Text(avviso, color = MaterialTheme.colorScheme.error)
        mia?.let { Text(t("La tua recensione", "Your review") + " (${it.stato}): " + "★".repeat(it.voto) + " " + it.testo) }
        if (api.puoScrivere) {
            ModuloRecensione(mia, PubblicaRecensione(scope, avvisa, aggiorna, ctx, voce, api, recensioni))
        } else {
            OutlinedButton(onClick = onAccount) {
                Text(t("Entra con l'account SoWay per scrivere una recensione", "Sign in with your SoWay account to write a review"))
            }
        }
        for (r in recensioni.value) {
            Text("★".repeat(r.voto) + "  " + r.autore + " · " + r.data + (r.versioneApp?.let { " · v$it" } ?: "") +
                (if (r.modificata) t(" · modificata", " · edited") else ""), fontWeight = FontWeight.SemiBold)
            Text(r.testo)
            r.ufficiale?.let { Text(t("Risposta dello sviluppatore: ", "Developer's answer: ") + it, color = MaterialTheme.colorScheme.primary) }
            AzioniRecensione({ rispondi(r, it, null) }, { segnala(r.id, null, it) })
            for (x in r.risposte) VoceRisposta(x, 1, { testo, padre -> rispondi(r, testo, padre) }, segnala)
        }
        val p = pagina
        if (p != null && p.altre && recensioni.value.size < p.conteggio) {
            TextButton(onClick = { AltreRecensioni(scope, api, voce, avvisa, recensioni)(voce.chiave) }) {
                Text(t("Altre recensioni", "More reviews"))
            }
        }
        Beta(api, voce, avvisa, aggiorna, giro)
    }
}

@Composable
private fun ModuloRecensione(mia: Mia?, onInvia: (Int, String) -> Unit) {
    var voto by remember(mia) { mutableIntStateOf(mia?.voto ?: 0) }
    var testo by remember(mia) { mutableStateOf(mia?.testo ?: "") }
    Row { for (i in 1..5) TextButton(onClick = { voto = i }) { Text(if (i <= voto) "★" else "☆") } }
    OutlinedTextField(testo, { testo = it }, Modifier.fillMaxWidth(), label = { Text(t("La tua recensione", "Your review")) })
    Button(onClick = { onInvia(voto, testo) }, enabled = voto in 1..5) {
        Text(if (mia == null) t("Pubblica", "Publish") else t("Cambia la recensione", "Change your review"))
    }
}

@Composable
private fun VoceRisposta(x: Risposta, livello: Int, rispondi: (String, Long?) -> Unit, segnala: (Long?, Long?, String) -> Unit) {
    Column(Modifier.padding(start = (16 * livello).dp)) {
        Text(x.autore + (if (x.ufficiale) t(" (sviluppatore)", " (developer)") else "") + " · " + x.data, fontWeight = FontWeight.SemiBold)
        Text(x.testo)
        AzioniRecensione({ rispondi(it, x.id) }, { segnala(null, x.id, it) })
        for (f in x.figli) VoceRisposta(f, livello + 1, rispondi, segnala)
    }
}

/** Rispondi o Segnala, con il testo o il motivo. */
@Composable
private fun AzioniRecensione(onRispondi: (String) -> Unit, onSegnala: (String) -> Unit) {
    // 0: niente, 1: risposta, 2: segnalazione.
    var modo by remember { mutableIntStateOf(0) }
    var testo by remember { mutableStateOf("") }
    Row {
        TextButton(onClick = { modo = 1 }) { Text(t("Rispondi", "Reply")) }
        TextButton(onClick = { modo = 2 }) { Text(t("Segnala", "Report")) }
    }
    if (modo != 0) {
        OutlinedTextField(testo, { testo = it }, Modifier.fillMaxWidth(),
            label = { Text(if (modo == 1) t("La tua risposta", "Your reply") else t("Motivo", "Reason")) })
        Button(onClick = { if (modo == 1) onRispondi(testo) else onSegnala(testo); modo = 0; testo = "" }) {
            Text(t("Invia", "Send"))
        }
    }
}

/** La candidatura come Google Beta Tester: candidarsi, leggere i messaggi, scrivere, ritirarsi. */
@Composable
private fun Beta(api: RecensioniApi, voce: Voce, avvisa: (String) -> Unit, aggiorna: () -> Unit, giro: Int) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val candidatura = remember(voce) { mutableStateOf<Candidatura?>(null) }
    val aperta = remember(voce) { mutableStateOf(false) }
    LaunchedEffect(voce, giro) { candidatura.value = withContext(Dispatchers.IO) { CandidaturaCorrente(api, voce)(this) } }
    var testo by remember(voce) { mutableStateOf("") }
    OutlinedButton(onClick = { aperta.value = !aperta.value }) { SezioneRecensioniButtonLabel(candidatura)(this) }
    if (!aperta.value) return
    val c = candidatura.value
    if (c == null) {
        var email by remember { mutableStateOf(Forziere(ctx).email ?: "") }
        OutlinedTextField(email, { email = it }, Modifier.fillMaxWidth(), label = { Text(t("La tua email Google", "Your Google email")) })
        OutlinedTextField(testo, { testo = it }, Modifier.fillMaxWidth(), label = { Text(t("Una nota", "A note")) })
        Button(onClick = { scope.launch { inviaCandidatura(api, voce, email, testo, avvisa, candidatura); testo = "" } }) {
            Text(t("Candidati", "Apply"))
        }
        return
    }
    Text(t("Stato: ", "State: ") + c.stato + " · " + c.emailGoogle)
    for ((dalloSviluppatore, m) in c.messaggi) Text((if (dalloSviluppatore) t("Sviluppatore: ", "Developer: ") else t("Tu: ", "You: ")) + m)
    OutlinedTextField(testo, { testo = it }, Modifier.fillMaxWidth(), label = { Text(t("Scrivi allo sviluppatore", "Write to the developer")) })
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        Button(onClick = { scope.launch { inviaAlloSviluppatore(api, voce, testo, avvisa, candidatura); testo = "" } }) {
            Text(t("Invia", "Send"))
        }
        OutlinedButton(onClick = { scope.launch { ritiraCandidatura(aggiorna, api, voce, aperta) } }) {
            Text(t("Ritira la candidatura", "Withdraw"))
        }
    }
}
