/*
 * Writes each new payload string into shared Compose state, replacing the previous value.
 */
package fr.quatania.sos

import androidx.compose.runtime.MutableState

private class PayloadUpdater(
    private val payload: MutableState<String>
) : (String) -> Unit {
    override fun invoke(value: String) {
        payload.value = value
    }
}
