/*
 * Fills a button row with a delete icon and a bold label to forget this WKF300, both given the
 * same custom color so the row reads as one action.
 */
package fr.quatania.sos.ble.wkf300

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

@Composable
internal fun RowScope.ForgetWkf300ButtonContent() {
    // Unlike the settings icons of the other buttons, this one keeps its default size and has no
    // description, because the label names the action.
    Icon(Icons.Default.Delete, contentDescription = null, tint = Color(0xFFE36666))
    Spacer(Modifier.width(6.dp))
    Text("OUBLIER CE WKF300", color = Color(0xFFE36666), fontWeight = FontWeight.Bold)
}
