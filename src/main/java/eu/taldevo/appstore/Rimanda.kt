package eu.taldevo.appstore

import eu.taldevo.accesso.Accesso

// Rimanda l'email o il codice: dipende da cosa stavamo attendendo.
suspend fun rimanda(accesso: Accesso, attesa: Accesso.Attesa): String =
    if (attesa.passo == "email") accesso.rimandaEmail(attesa) else accesso.rimandaCodice(attesa)
