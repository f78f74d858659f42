/*
 * Returns a callback that closes the confirmation by setting confirmTestState false.
 */
package fr.quatania.sos.ble.safee

import androidx.compose.runtime.MutableState

internal fun safeeCaseCancelConfirm(confirmTestState: MutableState<Boolean>): () -> Unit = {
    confirmTestState.value = false
}
