package eu.taldevo.appstore

import eu.taldevo.accesso.Accesso
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Registra un account nuovo con email, nome e idToken del passo [Passo.Telefono],
 * il numero [n] e una password casuale.
 */
suspend fun registraTelefonoIo(accesso: Accesso, p: Passo, n: String): Accesso.Esito = withContext(Dispatchers.IO) {
  val password: UUID = UUID.randomUUID()
  val suffisso: String = UUID.randomUUID().toString().take(8)
  // The password is a 36-character UUID string plus 8 characters of another UUID, giving 44
  // characters. Throws unless p is Passo.Telefono.
  accesso.registra((p as Passo.Telefono).id.email, p.id.nome, password.toString() + suffisso, n, p.id.idToken, true)
}
