/*
 * Event handler that collapses the protection details by setting the shared flag to false.
 */
package fr.quatania.sos

import androidx.compose.runtime.MutableState

internal class HideProtectionDetails(
    private val showProtectionDetails: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        showProtectionDetails.value = false
    }
}
