/*
 * Applies a chosen suggestion to the form: its label fills the address text, its coordinates
 * become strings, and the suggestion list is emptied.
 */
package fr.quatania.sos

import androidx.compose.runtime.MutableState

import fr.quatania.sos.network.AddressSuggestion

internal class EscortSuggestionPickAction(
    private val suggestion: AddressSuggestion,
    private val addressDelegate: MutableState<String>,
    private val selectedAddressDelegate: MutableState<String>,
    private val destinationLatDelegate: MutableState<String>,
    private val destinationLngDelegate: MutableState<String>,
    private val addressSuggestionsDelegate: MutableState<List<AddressSuggestion>>,
) : () -> Unit {
    override fun invoke() {
        addressDelegate.value = suggestion.label
        // With both states holding the same label, the address-change action keeps this selection
        // until the text is edited to differ.
        selectedAddressDelegate.value = suggestion.label
        destinationLatDelegate.value = suggestion.latitude.toString()
        destinationLngDelegate.value = suggestion.longitude.toString()
        addressSuggestionsDelegate.value = emptyList()
    }
}
