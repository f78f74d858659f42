/*
 * Stores new custom-name text, keeping at most its first 160 characters; shorter input is stored
 * unchanged.
 */
package fr.quatania.sos

import androidx.compose.runtime.MutableState

internal class CustomNameChangeHandler(private val customName: MutableState<String>) : (String) -> Unit {
    override fun invoke(newValue: String) {
                    customName.value = newValue.take(160)
    }
}
