package fr.quatania.sos

import androidx.compose.runtime.MutableState

/* Starts the escort once a label and valid coordinates are present; the margin is clamped to 1..120 minutes, 10 by default. */
fun EscortTabStartAction(
    onStart: (EscortDraft) -> Unit,
    destinationLat: MutableState<String>,
    destinationLng: MutableState<String>,
    label: MutableState<String>,
    destinationType: MutableState<String>,
    address: MutableState<String>,
    margin: MutableState<String>
) {
    // Comma is accepted as the decimal separator. For example, "43,95" parses as 43.95.
    val lat = destinationLat.value.replace(',', '.').toDoubleOrNull()
    val lng = destinationLng.value.replace(',', '.').toDoubleOrNull()
    // A blank address is sent as null. A margin that is empty or non-numeric becomes 10; "0"
    // becomes 1 and "999" becomes 120.
    if (lat != null && lng != null && label.value.isNotBlank()) onStart(EscortDraft(destinationType.value, label.value.trim(), address.value.trim().takeIf { it.isNotBlank() }, lat, lng, margin.value.toIntOrNull()?.coerceIn(1, 120) ?: 10))
}
