/*
 * Clears the confirm state, then calls onTestPanic with useLocation's value as read at click time,
 * not at construction.
 */
package fr.quatania.sos.ajaxbridge

import androidx.compose.runtime.MutableState

private class TestPanicOnClick(
    private val onTestPanic: (Boolean) -> Unit,
    private val confirm: MutableState<Boolean>,
    private val useLocation: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        confirm.value = false
        onTestPanic(useLocation.value)
    }
}
