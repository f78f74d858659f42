package fr.quatania.sos

import androidx.compose.runtime.MutableState

/**
 * Cancelling only clears the pending zone; nothing is deleted.
 */
internal class CancelZoneDeletion(private val pendingDeletion: MutableState<fr.quatania.sos.network.SafeZone?>) : () -> Unit {
    override fun invoke() {
        pendingDeletion.value = null
    }
}
