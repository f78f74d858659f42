/*
 * The typed address and the selected address both receive the same label. A later edit that makes
 * them differ is what clears the coordinates in QuickEscortAddressChangeHandler.
 */
package fr.quatania.sos

import androidx.compose.runtime.MutableState
import fr.quatania.sos.network.AddressSuggestion

/** Sélectionne une suggestion : renseigne l'adresse, les coordonnées et replie la carte. */
internal class QuickEscortSuggestionPickAction(
    private val suggestion: AddressSuggestion,
    private val address: MutableState<String>,
    private val destinationMapExpanded: MutableState<Boolean>,
    private val selectedAddress: MutableState<String>,
    private val destinationLatitude: MutableState<String>,
    private val destinationLongitude: MutableState<String>,
    private val suggestions: MutableState<List<AddressSuggestion>>
) : () -> Unit {
    override fun invoke() {
        address.value = suggestion.label
        destinationMapExpanded.value = false
        selectedAddress.value = suggestion.label
        // Coordinates are stored as the text form of the Double; for example, 48.85 becomes
        // "48.85".
        destinationLatitude.value = suggestion.latitude.toString()
        destinationLongitude.value = suggestion.longitude.toString()
        // Empties the suggestion list once a suggestion has been chosen.
        suggestions.value = emptyList()
    }
}
