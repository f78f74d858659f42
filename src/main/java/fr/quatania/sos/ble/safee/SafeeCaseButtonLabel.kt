/*
 * Composes the content of the Safee Case association button inside a Row: an 18 dp search icon, an
 * 8 dp gap, then bold text. While scanning is true the text reads "SCAN...", otherwise it shows
 * the association prompt.
 */
package fr.quatania.sos.ble.safee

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
internal fun RowScope.SafeeCaseButtonLabel(scanning: Boolean) {
    // A null content description leaves the icon unannounced by accessibility services, so the
    // text beside it carries the meaning.
    Icon(Icons.Default.Search, null, modifier = Modifier.size(18.dp))
    Spacer(Modifier.width(8.dp))
    Text(
        if (scanning) "SCAN..." else "ASSOCIER UN SAFEE CASE",
        fontWeight = FontWeight.Bold
    )
}
