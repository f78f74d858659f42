/*
 * Opens the editor by setting the shared showEditor state to true when invoked.
 */
package fr.quatania.sos

import androidx.compose.runtime.MutableState

internal class ReturnSecuritySettingsShowEditor1(private val showEditor: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        showEditor.value = true
    }
}
