package fr.quatania.sos

import androidx.compose.runtime.MutableState

private class EscortAddressChangeAction(
    private val addressDelegate: MutableState<String>,
    private val selectedAddressDelegate: MutableState<String>,
) : (String) -> Unit {
    /**
     * Stores at most 240 characters, but compares the untruncated value against the selected
     * suggestion.
     */
    override fun invoke(value: String) {
        addressDelegate.value = value.take(240)
        // Editing the text away from the picked suggestion clears the selection
        if (value != selectedAddressDelegate.value) {
            selectedAddressDelegate.value = ""
        }
    }
}
