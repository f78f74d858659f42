/*
 * Handler that flips the shared protection details flag, so each call alternates open and closed.
 */
package fr.quatania.sos

import androidx.compose.runtime.MutableState

internal class ToggleProtectionDetails(
    private val showProtectionDetails: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        showProtectionDetails.value = !showProtectionDetails.value
    }
}
