package fr.quatania.sos

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import fr.quatania.sos.network.AddressSuggestion

// Reads and writes of the safe zone editor's state holders, as its handlers name them.

internal fun safeZoneDialogReadCustomNameText(state: MutableState<String>): String = state.value

internal fun safeZoneDialogReadSelectedTypeValue(state: MutableState<String>): String = state.value

internal fun safeZoneDialogReadAddressText(state: MutableState<String>): String = state.value

internal fun safeZoneDialogSetAddressText(state: MutableState<String>, value: String) {
    state.value = value
}

internal fun safeZoneDialogReadSelectedAddressText(state: MutableState<String>): String = state.value

internal fun safeZoneDialogSetSelectedAddressText(state: MutableState<String>, value: String) {
    state.value = value
}

internal fun safeZoneDialogReadZoneLatText(state: MutableState<String>): String = state.value

internal fun safeZoneDialogSetZoneLatText(state: MutableState<String>, value: String) {
    state.value = value
}

internal fun safeZoneDialogReadZoneLngText(state: MutableState<String>): String = state.value

internal fun safeZoneDialogSetZoneLngText(state: MutableState<String>, value: String) {
    state.value = value
}

internal fun safeZoneDialogReadRadiusValue(state: MutableIntState): Int = state.intValue

internal fun safeZoneDialogSetRadiusValue(state: MutableIntState, value: Int) {
    state.intValue = value
}

internal fun safeZoneDialogSetSuggestions(state: MutableState<List<AddressSuggestion>>, value: List<AddressSuggestion>) {
    state.value = value
}
