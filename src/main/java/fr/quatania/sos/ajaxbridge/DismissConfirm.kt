/*
 * No-argument callback that sets the shared confirm state back to false on each call.
 */
package fr.quatania.sos.ajaxbridge

import androidx.compose.runtime.MutableState

private class DismissConfirm(
    private val confirm: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        confirm.value = false
    }
}
