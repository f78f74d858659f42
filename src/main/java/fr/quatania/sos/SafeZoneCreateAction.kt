/*
 * Builds a SafeZoneDraft from the dialog's states and passes it to onCreate. Coordinates are
 * parsed first, and if either one fails, nothing is sent. The name falls back to the selected
 * option's label, and a blank address becomes null. zoneId is the id of zone when one was given,
 * and null otherwise.
 */
package fr.quatania.sos

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import fr.quatania.sos.network.SafeZone

internal class SafeZoneCreateAction(
    private val onCreate: (SafeZoneDraft) -> Unit,
    private val zone: SafeZone?,
    private val zoneLatState: MutableState<String>,
    private val zoneLngState: MutableState<String>,
    private val selectedTypeState: MutableState<String>,
    private val customNameState: MutableState<String>,
    private val selectedOption: SafeZoneTypeOption,
    private val addressState: MutableState<String>,
    private val radiusState: MutableIntState,
) {
    operator fun invoke() {
        // Accept a comma as decimal separator.
        val lat = safeZoneDialogReadZoneLatText(zoneLatState).replace(',', '.').toDoubleOrNull()
        val lng = safeZoneDialogReadZoneLngText(zoneLngState).replace(',', '.').toDoubleOrNull()
        // For example, "48,85" becomes 48.85, while an empty field or "abc" gives null and the
        // call returns without calling onCreate.
        if (lat == null || lng == null) return

        val currentType = safeZoneDialogReadSelectedTypeValue(selectedTypeState)
        val typedName = safeZoneDialogReadCustomNameText(customNameState).trim()
        // A name made only of spaces is empty after trim, so it also falls back to the option
        // label.
        val name = if (typedName.isBlank()) selectedOption.label else typedName
        val address = safeZoneDialogReadAddressText(addressState).trim().ifBlank { null }

        onCreate(
            SafeZoneDraft(
                alertType = currentType,
                name = name,
                address = address,
                latitude = lat,
                longitude = lng,
                radiusMeters = safeZoneDialogReadRadiusValue(radiusState),
                zoneId = zone?.id
            )
        )
    }
}
