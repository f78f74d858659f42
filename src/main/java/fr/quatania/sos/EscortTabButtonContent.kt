/*
 * Draws the inside of the escort validation button: a white lock icon, a 10 dp gap, then a bold
 * white label.
 */
package fr.quatania.sos

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

@Composable
private fun RowScope.EscortTabButtonContent(completionInProgress: Boolean) {
    // The icon has no content description, so the label alone conveys the button's meaning to
    // accessibility services.
    Icon(Icons.Default.Lock, null, tint = Color.White)
    Spacer(modifier = Modifier.width(10.dp))
    // The label switches to the in-progress wording only while completionInProgress is true, so
    // the caller must reset the flag afterwards.
    Text(
        if (completionInProgress) "VALIDATION EN COURS..." else "VALIDER MON ARRIVEE SECURISEE",
        fontWeight = FontWeight.Black,
        color = Color.White
    )
}
