/*
 * When invoked, copies a saved favorite into the destination form states and marks the destination
 * type as FAVORITE.
 */
package fr.quatania.sos

import androidx.compose.runtime.MutableState
import fr.quatania.sos.network.AddressSuggestion

private class EscortFavoriteSelectionAction(
    private val favorite: EscortFavoriteAddress,
    private val destinationType: MutableState<String>,
    private val label: MutableState<String>,
    private val address: MutableState<String>,
    private val selectedAddress: MutableState<String>,
    private val destinationLat: MutableState<String>,
    private val destinationLng: MutableState<String>,
    private val addressSuggestions: MutableState<List<AddressSuggestion>>
) : () -> Unit {
    override fun invoke() {
        destinationType.value = "FAVORITE"
        label.value = favorite.label
        // The typed address and the selected address both get the favorite's address, so the two
        // fields match.
        address.value = favorite.address
        selectedAddress.value = favorite.address
        // Coordinates are stored as text, so a Double such as 48.85 becomes "48.85".
        destinationLat.value = favorite.latitude.toString()
        destinationLng.value = favorite.longitude.toString()
        // Clears any pending address suggestions, since the address now comes from the favorite.
        addressSuggestions.value = emptyList()
    }
}
