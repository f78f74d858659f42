/*
 * Updates the typed destination on each edit, keeping at most its first 240 characters.
 */
package fr.quatania.sos

import androidx.compose.runtime.MutableState

internal class QuickEscortAddressChangeHandler(
    private val address: MutableState<String>,
    private val selectedAddress: MutableState<String>,
    private val destinationLatitude: MutableState<String>,
    private val destinationLongitude: MutableState<String>
) : (String) -> Unit {
    override fun invoke(value: String) {
        address.value = value.take(240)
        // Once the text differs from the picked suggestion, that suggestion and both coordinates
        // are cleared together, so no stale point stays attached to new text.
        if (selectedAddress.value.isNotEmpty() && value != selectedAddress.value) {
            selectedAddress.value = ""
            destinationLatitude.value = ""
            destinationLongitude.value = ""
        }
    }
}
