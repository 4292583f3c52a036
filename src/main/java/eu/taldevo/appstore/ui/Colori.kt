/*
 * Declares one shared top-level Compose Color for the app's screens.
 */
package eu.taldevo.appstore.ui

import androidx.compose.ui.graphics.Color

val wwwBlue = Color(0xFF1565C0)
