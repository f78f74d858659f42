/*
 * Stores a picked latitude and longitude as text in the dialog's coordinate states, the string
 * form that SafeZoneCreateAction later parses back to Double.
 */
package fr.quatania.sos

import androidx.compose.runtime.MutableState

internal class SafeZoneLocationPickedHandler(
    private val zoneLatState: MutableState<String>,
    private val zoneLngState: MutableState<String>,
) {
    operator fun invoke(lat: Double, lng: Double) {
        safeZoneDialogSetZoneLatText(zoneLatState, lat.toString())
        safeZoneDialogSetZoneLngText(zoneLngState, lng.toString())
    }
}
