/*
 * Returns a callback that opens the confirmation by setting confirmTestState true.
 */
package fr.quatania.sos.ble.safee

import androidx.compose.runtime.MutableState

internal fun safeeCaseOpenConfirm(confirmTestState: MutableState<Boolean>): () -> Unit = {
    confirmTestState.value = true
}
