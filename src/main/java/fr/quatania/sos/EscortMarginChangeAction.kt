package fr.quatania.sos

import androidx.compose.runtime.MutableState

private class EscortMarginChangeAction(
    private val marginDelegate: MutableState<String>,
) : (String) -> Unit {
    /**
     * For example "1a2b34" becomes "123"; empty input yields an empty string.
     */
    override fun invoke(value: String) {
        // Keeps at most three digits of the input
        marginDelegate.value = value.filter { it.isDigit() }.take(3)
    }
}
