/*
 * Makes the captured option's type the selected safe-zone type when invoked, replacing any earlier
 * choice.
 */
package fr.quatania.sos

import androidx.compose.runtime.MutableState

internal class SelectSafeZoneTypeAction(private val option: SafeZoneTypeOption, private val selectedType: MutableState<String>) : () -> Unit {
    override fun invoke() {
        selectedType.value = option.type
    }
}
