/*
 * Applies a chosen address suggestion to the dialog. Its label fills the address field, its
 * coordinates become text, and the suggestion list is emptied.
 */
package fr.quatania.sos

import androidx.compose.runtime.MutableState

import fr.quatania.sos.network.AddressSuggestion

internal class SafeZoneSuggestionSelected(
    private val suggestion: AddressSuggestion,
    private val addressState: MutableState<String>,
    private val selectedAddressState: MutableState<String>,
    private val zoneLatState: MutableState<String>,
    private val zoneLngState: MutableState<String>,
    private val suggestionsState: MutableState<List<AddressSuggestion>>,
) {
    operator fun invoke() {
        safeZoneDialogSetAddressText(addressState, suggestion.label)
        // Storing the same label as the selection keeps SafeZoneAddressChangeHandler from clearing
        // the coordinates until the text is edited.
        safeZoneDialogSetSelectedAddressText(selectedAddressState, suggestion.label)
        safeZoneDialogSetZoneLatText(zoneLatState, suggestion.latitude.toString())
        safeZoneDialogSetZoneLngText(zoneLngState, suggestion.longitude.toString())
        safeZoneDialogSetSuggestions(suggestionsState, emptyList())
    }
}
