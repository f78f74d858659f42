/*
 * Returns a callback that first closes the confirmation state, then runs onTestTrigger.
 */
package fr.quatania.sos.ble.safee

import androidx.compose.runtime.MutableState

internal fun safeeCaseConfirmTrigger(
    onTestTrigger: () -> Unit,
    confirmTestState: MutableState<Boolean>
): () -> Unit = {
    confirmTestState.value = false
    onTestTrigger()
}
