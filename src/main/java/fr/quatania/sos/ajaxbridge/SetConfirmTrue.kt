/*
 * No-argument callback that sets the shared confirm state to true; DismissConfirm sets it back to
 * false.
 */
package fr.quatania.sos.ajaxbridge

import androidx.compose.runtime.MutableState

private class SetConfirmTrue(
    private val confirm: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        confirm.value = true
    }
}
