/*
 * Stores only the typed text's digits, cut to the first eight, in the shared state; "1a2-3"
 * becomes "123".
 */
package fr.quatania.sos

import androidx.compose.runtime.MutableState

internal class DuressCodeFilter(private val duressCode: MutableState<String>) : (String) -> Unit {
    override fun invoke(value: String) {
        duressCode.value = value.filter(Char::isDigit).take(8)
    }
}
