/*
 * Draws the inside of the activation button: a shield icon, a 10 dp gap, then bold text that shows
 * an in-progress message while startInProgress is true and the call to action otherwise.
 */
package fr.quatania.sos

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Shield
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * The RowScope receiver means this can only be called where a row scope is in effect, such as a
 * Button's content slot.
 */
@Composable
fun RowScope.ActivateButtonContent(startInProgress: Boolean) {
    Icon(Icons.Default.Shield, null)
    Spacer(Modifier.width(10.dp))
    Text(if (startInProgress) "ACTIVATION EN COURS..." else "ACTIVER MON RETOUR SECURISE", fontWeight = FontWeight.Black)
}
