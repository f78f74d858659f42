/*
 * Sets the notification-center flag to true; this callback never sets it back to false.
 */
package fr.quatania.sos

import androidx.compose.runtime.MutableState

internal class ShowNotificationCenter(private val showNotificationCenter: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        showNotificationCenter.value = true
    }
}
