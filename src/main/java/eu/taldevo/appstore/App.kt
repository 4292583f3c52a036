package eu.taldevo.appstore

import android.app.Application
import eu.taldevo.accesso.Config
import eu.taldevo.accesso.ForzierePonte
import eu.taldevo.appstore.data.ControlloAggiornamenti

class App : Application() {
    override fun onCreate() {
        super.onCreate()

        // Configura l'accesso per questa app.
        Config.configura(
            "ZEnCSv8zVUGB9LoX1ooebcYedvV2TlCixzUmYmI5",
            "sirumMwXaUveU8XjPOzl3tnO176HCSoZs0WJdvuKibs",
            "EkeB5k75975F_ZyxRd3NIUcxxNwtdoT0Gp57_m2Cnls",
            "WwwAppStore",
            "0.1.1"
        )

        // Allineamento dalle app sorelle sul telefono; un errore viene ignorato.
        runCatching {
            // runCatching keeps an exception here from escaping onCreate and crashing app startup.
            ForzierePonte.allineaDalleSorelle(this)
        }

        // Programma il controllo degli aggiornamenti; un errore viene ignorato.
        runCatching {
            // A separate runCatching lets this still run when the sync above fails.
            ControlloAggiornamenti.programma(this)
        }
    }
}
