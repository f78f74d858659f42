/*
 * Fills a row with one saved favorite: a home icon, a small gap, then a column holding the bold
 * label above a one-line address.
 */
package fr.quatania.sos

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Home
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
internal fun RowScope.EscortFavoriteRowContent(
    favorite: EscortFavoriteAddress
) {
    // A null content description marks the icon as decorative for accessibility services.
    Icon(Icons.Default.Home, null, tint = escortBlue)
    Spacer(Modifier.width(8.dp))
    // Weight 1f gives the text column only the width left after the icon and spacer, so long text
    // is clipped instead of pushing the row wider.
    Column(Modifier.weight(1f)) {
        Text(favorite.label, color = AppInk, fontWeight = FontWeight.Bold)
        // An empty or whitespace-only address shows the fixed fallback text, and long addresses
        // are cut to one line with an ellipsis.
        Text(
            favorite.address.ifBlank { "Position enregistree" },
            color = textSoft,
            fontSize = 11.sp,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis
        )
    }
}
