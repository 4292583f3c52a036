/*
 * Composable label content invoked with a RowScope. It reads the candidatura state and passes an
 * Italian and an English string to t, choosing one pair when a Candidatura exists and another when
 * it is null.
 */
package eu.taldevo.appstore

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import eu.taldevo.appstore.data.Candidatura

internal class SezioneRecensioniButtonLabel {

	constructor(candidatura: MutableState<Candidatura?>) {
			this.candidatura = candidatura;
	}

	private val candidatura: MutableState<Candidatura?>

		@Composable
	operator fun invoke(rowScope: RowScope) {
		Text(t(
			if (this.candidatura.value !== null) "La tua candidatura" else "Offriti come Google Beta Tester",
			if (this.candidatura.value !== null) "Your application" else "Offer yourself as a Google Beta Tester"));
	}
}
