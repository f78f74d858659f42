/*
 * Draws one address suggestion as a location icon tinted indigo, then an 8dp gap, then the
 * suggestion's label in the app ink color. The icon has no content description, so only the label
 * is announced to accessibility services.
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
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import fr.quatania.sos.network.AddressSuggestion

@Composable
internal fun RowScope.SafeZoneSuggestionRowContent(suggestion: AddressSuggestion) {
    Icon(
        imageVector = Icons.Default.LocationOn,
        contentDescription = null,
        tint = reperesIndigo
    )
    Spacer(Modifier.width(8.dp))
    Text(
        text = suggestion.label,
        modifier = Modifier.weight(1f),
        color = AppInk,
        textAlign = TextAlign.Start
    )
}
