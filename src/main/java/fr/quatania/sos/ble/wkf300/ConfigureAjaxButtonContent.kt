/*
 * Fills a button row with an 18dp settings icon, an 8dp gap and the bold label for configuring
 * Ajax, the same layout as the permanent-authorization button content.
 */
package fr.quatania.sos.ble.wkf300

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

@Composable
internal fun RowScope.ConfigureAjaxButtonContent() {
    // Decorative icon with no content description, since the label that follows names the action.
    Icon(
        Icons.Default.Settings,
        contentDescription = null,
        modifier = Modifier.size(18.dp),
    )
    Spacer(Modifier.width(8.dp))
    Text("CONFIGURER AJAX", fontWeight = FontWeight.Bold)
}
