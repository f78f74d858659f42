/*
 * Shows a radius as bold 11sp text with an "m" suffix, so 150 becomes "150m". As a RowScope
 * extension, it can only be called inside a Row.
 */
package fr.quatania.sos

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

@Composable
internal fun RowScope.SafeZoneRadiusLabel(value: Int) {
    Text(
        text = "${value}m",
        fontSize = 11.sp,
        fontWeight = FontWeight.Black
    )
}
