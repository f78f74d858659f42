/*
 * Handles the zero key like SafetyCodeDigitPress with the digit fixed to "0". It clears the
 * invalid flag, then appends only while the code has fewer than 8 characters.
 */
package fr.quatania.sos

import androidx.compose.runtime.MutableState

internal class SafetyCodeZeroPress(
    private val invalidCodeState: MutableState<Boolean>,
    private val codeState: MutableState<String>,
) {
    operator fun invoke() {
        safetyCodeSetInvalid(invalidCodeState, false)
        if (safetyCodeReadCode(codeState).length < 8) safetyCodeSetCode(codeState, safetyCodeReadCode(codeState) + "0")
    }
}
