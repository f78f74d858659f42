/*
 * Fills a safe-zone type button with the option's 16dp icon, a 5dp gap and its label in bold 11sp
 * text. The icon has no content description, so the label alone names the button.
 */
package fr.quatania.sos

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
internal fun RowScope.SafeZoneTypeButtonContent(option: SafeZoneTypeOption) {
    Icon(
        imageVector = option.icon,
        contentDescription = null,
        modifier = Modifier.size(16.dp)
    )
    Spacer(Modifier.width(5.dp))
    Text(
        text = option.label,
        fontSize = 11.sp,
        fontWeight = FontWeight.Bold,
        maxLines = 1
    )
}
