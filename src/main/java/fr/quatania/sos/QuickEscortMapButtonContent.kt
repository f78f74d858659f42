package fr.quatania.sos

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import org.maplibre.android.geometry.LatLng

/** Libellé du bouton de carte selon son état et la destination déjà choisie. */
@Composable
internal fun RowScope.QuickEscortMapButtonContent(
    destination: LatLng?,
    destinationMapExpanded: MutableState<Boolean>
) {
    // The open state takes priority, so an expanded map always shows "Fermer la carte" even when a
    // destination is set.
    Text(
        text = if (destinationMapExpanded.value) {
            "Fermer la carte"
        } else if (destination != null) {
            "Modifier sur la carte"
        } else {
            "Choisir sur la carte"
        }
    )
}
