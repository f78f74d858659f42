/*
 * Removes the last digit of the entered safety code. On an empty code it does nothing.
 */
package fr.quatania.sos

import androidx.compose.runtime.MutableState

internal class SafetyCodeBackspace(
    private val codeState: MutableState<String>,
) {
    operator fun invoke() {
        if (safetyCodeReadCode(codeState).isNotEmpty()) safetyCodeSetCode(codeState, safetyCodeReadCode(codeState).dropLast(1))
    }
}
