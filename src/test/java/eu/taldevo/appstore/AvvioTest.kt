package eu.taldevo.appstore

import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.WorkManagerTestInitHelper
import org.junit.Assert.assertEquals
import org.junit.Test

class AvvioTest : ProvaNegozio() {
    @Test
    fun startsSigningInThenTheStore() {
        // Robolectric starts no content provider, so WorkManager's start-up provider is stood in for by the test
        // WorkManager, and App's start-up runs again on it.
        WorkManagerTestInitHelper.initializeTestWorkManager(app)
        app.onCreate()
        assertEquals(WorkInfo.State.ENQUEUED, WorkManager.getInstance(app).getWorkInfosForUniqueWork("controllo_aggiornamenti_subito").get().single().state)
        val infos = WorkManager.getInstance(app).getWorkInfosForUniqueWork("controllo_aggiornamenti").get()
        assertEquals(WorkInfo.State.ENQUEUED, infos.single().state)
        avvia().use {
            compose.onNodeWithText("Continue with Google").assertExists()
        }
        entra()
        avvia().use {
            compose.waitUntil(5_000) { compose.onAllNodesWithText("Hi, Anna").fetchSemanticsNodes().isNotEmpty() }
        }
    }
}
