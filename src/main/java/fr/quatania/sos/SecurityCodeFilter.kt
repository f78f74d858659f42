/*
 * Stores only the typed text's digits, cut to the first eight, in the shared state;
 * "12-34ab5678901" becomes "12345678".
 */
package fr.quatania.sos

import androidx.compose.runtime.MutableState

internal class SecurityCodeFilter(private val securityCode: MutableState<String>) : (String) -> Unit {
    override fun invoke(value: String) {
        securityCode.value = value.filter(Char::isDigit).take(8)
    }
}
