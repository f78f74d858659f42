/*
 * Lays out one address suggestion inside the caller's row as a blue location icon, a fixed gap and
 * the suggestion's label.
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

/** Ligne d'une suggestion : pastille localisation + libellé de l'adresse. */
@Composable
internal fun RowScope.QuickEscortSuggestionContent(
    suggestion: AddressSuggestion
) {
    // The null description makes the icon decorative, so screen readers announce only the label.
    Icon(
        imageVector = Icons.Default.LocationOn,
        contentDescription = null,
        tint = quickBlue
    )
    Spacer(Modifier.width(8.dp))
    // Weight 1f gives the label all the width left after the icon and the gap, so long labels wrap
    // within it.
    Text(
        text = suggestion.label,
        modifier = Modifier.weight(1f),
        color = AppInk,
        textAlign = TextAlign.Start
    )
}
