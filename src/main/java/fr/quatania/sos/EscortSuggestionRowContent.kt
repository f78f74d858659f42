/*
 * Draws the contents of one suggestion row inside a RowScope: a location pin, an 8 dp gap, then
 * the suggestion label.
 */
package fr.quatania.sos

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.LocationOn
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import fr.quatania.sos.network.AddressSuggestion

private class EscortSuggestionRowContent(
    private val suggestion: AddressSuggestion,
) {
    @Composable
    operator fun RowScope.invoke() {
        // A null content description makes accessibility services skip the icon and read only the
        // label.
        Icon(Icons.Default.LocationOn, contentDescription = null, tint = escortBlue)
        Spacer(Modifier.width(8.dp))
        // weight(1f) gives the label all the width left after the icon and spacer.
        Text(suggestion.label, modifier = Modifier.weight(1f), color = AppInk)
    }
}
