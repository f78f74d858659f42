/*
 * Boolean callback that stores each checked value it receives into the shared useLocation state.
 */
package fr.quatania.sos.ajaxbridge

import androidx.compose.runtime.MutableState

private class SetUseLocation(
    private val useLocation: MutableState<Boolean>,
) : (Boolean) -> Unit {
    override fun invoke(checked: Boolean) {
        useLocation.value = checked
    }
}
