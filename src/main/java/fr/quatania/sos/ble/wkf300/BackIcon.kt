/*
 * Draws a white back-arrow icon whose content description gives screen readers a label, since the
 * icon carries no text.
 */
package fr.quatania.sos.ble.wkf300

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

@Composable
internal fun BackIcon() {
    Icon(
        Icons.Default.ArrowBack,
        contentDescription = "Retour",
        tint = Color.White,
    )
}
