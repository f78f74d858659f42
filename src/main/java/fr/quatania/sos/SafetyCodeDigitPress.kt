/*
 * Appends one pressed digit to the safety code and first clears any invalid-code flag.
 */
package fr.quatania.sos

import androidx.compose.runtime.MutableState

internal class SafetyCodeDigitPress(
    private val digit: String,
    private val invalidCodeState: MutableState<Boolean>,
    private val codeState: MutableState<String>,
) {
    operator fun invoke() {
        safetyCodeSetInvalid(invalidCodeState, false)
        // Once the code holds 8 characters, further presses are ignored, but they still clear the
        // flag.
        if (safetyCodeReadCode(codeState).length < 8) safetyCodeSetCode(codeState, safetyCodeReadCode(codeState) + digit)
    }
}
