/*
 * Shows the arrival code pad by setting the caller's showArrivalCodePad state to true, so any
 * composable reading it recomposes.
 */
package fr.quatania.sos

import androidx.compose.runtime.MutableState

private fun setEscortShowArrivalCodePad(showArrivalCodePad: MutableState<Boolean>, value: Boolean) {
    showArrivalCodePad.value = value
}

fun openArrivalCodePad(showArrivalCodePad: MutableState<Boolean>) {
    setEscortShowArrivalCodePad(showArrivalCodePad, true)
}
