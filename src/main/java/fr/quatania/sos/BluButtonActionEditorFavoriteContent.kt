/*
 * Draws one favorite as row content: an icon, an 8 dp gap, then a column with the label in bold
 * and the address on one line. Because Content is a RowScope extension, it must be called inside a
 * Row.
 */
package fr.quatania.sos

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Home
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal class BluButtonActionEditorFavoriteContent(
    private val selected: Boolean,
    private val favorite: EscortFavoriteAddress,
) {
    @Composable
    fun RowScope.Content() {
        Icon(
            imageVector = if (selected) {
                Icons.Default.CheckCircle
            } else {
                Icons.Default.Home
            },
            null
        )
        Spacer(Modifier.width(8.dp))
        Column(
            Modifier.weight(1f),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Text(
                favorite.label, color = AppInk,
                fontWeight = FontWeight.Bold,
            )
            Text(
                favorite.address.ifBlank { "Position enregistree" },
                fontSize = 11.sp,
                color = textSoft,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
}
