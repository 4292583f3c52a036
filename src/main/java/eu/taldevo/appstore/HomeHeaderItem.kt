/*
 * Renders the home list's header as a lazy-list item. It is a full-width blue column holding a
 * menu button that calls apriMenu, a greeting built from nome, a subtitle and a cropped banner
 * image. It only reads its two constructor values, so the same instance can be invoked again on
 * each recomposition.
 */
package eu.taldevo.appstore

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import eu.taldevo.appstore.ui.wwwBlue

internal class HomeHeaderItem(
    private val apriMenu: () -> Unit,
    private val nome: String,
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        // Background is applied before the bottom padding, so the blue also fills the 16dp padded
        // strip under the image.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .background(wwwBlue)
                .padding(bottom = 16.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            IconButton(
                onClick = apriMenu,
                modifier = Modifier.padding(4.dp),
                content = ComposableSingletonsMainActivity.iconaMenu,
            )
            // A blank nome (empty or whitespace only) gives the plain greeting. Otherwise only the
            // text before the first space is used, so "Anna Rossi" becomes "Anna", and a name with
            // no space is kept whole.
            Text(
                text = if (nome.isBlank()) t("Ciao", "Hi")
                else t("Ciao, ${nome.substringBefore(' ')}", "Hi, ${nome.substringBefore(' ')}"),
                color = Color.White,
                fontWeight = FontWeight.SemiBold,
                style = MaterialTheme.typography.headlineSmall,
                modifier = Modifier.padding(horizontal = 20.dp),
            )
            Text(
                text = t("Cosa vuoi installare oggi?", "What do you want to install today?"),
                color = Color.White.copy(alpha = 0.85f),
                style = MaterialTheme.typography.bodyLarge,
                modifier = Modifier.padding(horizontal = 20.dp),
            )
            Spacer(Modifier.height(16.dp))
            // Cropped to fill a fixed 150dp height. Clip comes after the sizing, so the 16dp
            // rounded corners follow the padded image bounds. The image has no content
            // description.
            Image(
                painter = painterResource(R.drawable.mascot_analytics),
                contentDescription = null,
                modifier = Modifier
                    .padding(horizontal = 20.dp)
                    .fillMaxWidth()
                    .height(150.dp)
                    .clip(RoundedCornerShape(16.dp)),
                contentScale = ContentScale.Crop,
            )
        }
    }
}
