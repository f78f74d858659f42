/*
 * When invoked, passes the security and duress code values, read at call time, to onSave.
 */
package fr.quatania.sos

import androidx.compose.runtime.MutableState

class SecurityCodesSaveAction(private val onSave: (String, String) -> Unit, private val securityCode: MutableState<String>, private val duressCode: MutableState<String>) : Function0<Unit> {
    override fun invoke() {
        onSave(securityCode.value, duressCode.value)
    }
}
