/*
 * Draws a full-width button that updates every entry in daAggiornare in turn. On click it first
 * asks Installatore whether installing is allowed; if not, it requests the permission when the
 * context is an Activity. When allowed, it starts one coroutine on the given scope that downloads
 * and installs each entry on the IO dispatcher and shows a toast for each error returned.
 */
package eu.taldevo.appstore

import android.app.Activity
import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import eu.taldevo.appstore.data.Installatore
import eu.taldevo.appstore.data.Voce
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal class AggiornaTutteItem(
    private val ctx: Context,
    private val ambito: CoroutineScope,
    private val daAggiornare: List<Voce>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        Button(
            onClick = {
                if (!Installatore.puoInstallare(ctx)) {
                    // chiediPermesso needs an Activity, so with any other context the click does
                    // nothing.
                    val activity = ctx as? Activity
                    if (activity != null) {
                        Installatore.chiediPermesso(activity)
                    }
                } else {
                    // Installs the updates one after another, reporting each error as it comes
                    ambito.launch {
                        for (v in daAggiornare) {
                            // withContext suspends the loop, so each entry starts only after the
                            // previous one finishes; a null result counts as success.
                            val errore = withContext(Dispatchers.IO) {
                                Installatore.scaricaEInstalla(ctx.applicationContext, v)
                            }
                            if (errore != null) {
                                Toast.makeText(ctx, v.nome + ": " + errore, Toast.LENGTH_LONG).show()
                            }
                        }
                    }
                }
            },
            modifier = Modifier
                .fillMaxWidth()
                .padding(16.dp),
        ) {
            // The count is the list size at composition; for example, three entries give "Update
            // all (3)".
            Text(
                t(
                    "Aggiorna tutte (" + daAggiornare.size + ")",
                    "Update all (" + daAggiornare.size + ")",
                ),
            )
        }
    }
}
