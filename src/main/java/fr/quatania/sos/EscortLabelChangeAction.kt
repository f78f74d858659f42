/*
 * Stores edited label text, cutting anything past the first 160 characters.
 */
package fr.quatania.sos

import androidx.compose.runtime.MutableState

private class EscortLabelChangeAction(
    private val labelDelegate: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(value: String) {
        labelDelegate.value = value.take(160)
    }
}
