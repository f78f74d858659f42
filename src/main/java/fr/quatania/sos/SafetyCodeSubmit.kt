/*
 * Checks the entered code through onSubmit. A true result closes the dialog through onDismiss. A
 * false result wipes the code and raises the invalid flag, which the next digit press clears.
 */
package fr.quatania.sos

import androidx.compose.runtime.MutableState

internal class SafetyCodeSubmit(
    private val onSubmit: (String) -> Boolean,
    private val onDismiss: () -> Unit,
    private val codeState: MutableState<String>,
    private val invalidCodeState: MutableState<Boolean>,
) {
    operator fun invoke() {
        if (onSubmit(safetyCodeReadCode(codeState))) {
            onDismiss()
        } else {
            safetyCodeSetCode(codeState, "")
            safetyCodeSetInvalid(invalidCodeState, true)
        }
    }
}
