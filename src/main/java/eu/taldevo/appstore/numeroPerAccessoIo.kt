package eu.taldevo.appstore

import eu.taldevo.accesso.Accesso
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Chiama numeroPerAccesso con il codice di attesa del passo [Passo.Codice]
 * e il numero [n], su Dispatchers.IO.
 */
suspend fun numeroPerAccessoIo(accesso: Accesso, p: Passo, n: String): Accesso.Esito = withContext(Dispatchers.IO) {
  // Throws ClassCastException unless p is Passo.Codice, so callers must only pass that step.
  accesso.numeroPerAccesso((p as Passo.Codice).attesa, n)
}
