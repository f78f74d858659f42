/*
 * Draws the content of a scan button inside a Row: an 18 dp search icon, an 8 dp gap and a bold
 * label that reads "SCAN..." while scanning is true and "AJOUTER WKF300" otherwise.
 */
package fr.quatania.sos.ble.wkf300

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

@Composable
fun RowScope.ScanButtonContent(scanning: Boolean) {
    // The icon has no content description, so the label text alone describes the button to
    // accessibility services.
    Icon(Icons.Default.Search, contentDescription = null, modifier = Modifier.size(18.dp))
    Spacer(Modifier.width(8.dp))
    Text(if (scanning) "SCAN..." else "AJOUTER WKF300", fontWeight = FontWeight.Bold)
}
