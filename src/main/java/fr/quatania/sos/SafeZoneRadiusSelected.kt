/*
 * Click handler bound to one radius choice. Calling it writes that fixed value into the shared
 * radius state.
 */
package fr.quatania.sos

import androidx.compose.runtime.MutableIntState

internal class SafeZoneRadiusSelected(
    private val value: Int,
    private val radiusState: MutableIntState,
) {
    operator fun invoke() {
        safeZoneDialogSetRadiusValue(radiusState, value)
    }
}
