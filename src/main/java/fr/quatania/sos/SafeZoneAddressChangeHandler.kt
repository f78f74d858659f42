/*
 * Handles edits to the safe-zone address field by storing the typed text, capped at 240
 * characters. It also clears the remembered suggestion and its coordinates as soon as the text
 * differs from that suggestion.
 */
package fr.quatania.sos

import androidx.compose.runtime.MutableState

internal class SafeZoneAddressChangeHandler(
    private val addressState: MutableState<String>,
    private val selectedAddressState: MutableState<String>,
    private val zoneLatState: MutableState<String>,
    private val zoneLngState: MutableState<String>,
) {
    operator fun invoke(value: String) {
        safeZoneDialogSetAddressText(addressState, value.take(240))
        // Typing away from the picked suggestion drops it and its coordinates.
        if (value != safeZoneDialogReadSelectedAddressText(selectedAddressState)) {
            safeZoneDialogSetSelectedAddressText(selectedAddressState, "")
            safeZoneDialogSetZoneLatText(zoneLatState, "")
            safeZoneDialogSetZoneLngText(zoneLngState, "")
        }
    }
}
