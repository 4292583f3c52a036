package eu.taldevo.appstore

import eu.taldevo.accesso.Accesso
import eu.taldevo.accesso.Google

// Accede con l'identità Google.
suspend fun accediConGoogleId(accesso: Accesso, id: Google.Identita): Accesso.Esito =
    accesso.accediConGoogle(id.idToken, id.email, id.nome)
