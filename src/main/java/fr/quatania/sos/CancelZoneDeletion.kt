/*
 * Clears the pending-deletion state when invoked, so no zone stays marked for deletion.
 */
package fr.quatania.sos

import androidx.compose.runtime.MutableState
import fr.quatania.sos.network.SafeZone

internal class CancelZoneDeletion(private val pendingDeletion: MutableState<SafeZone?>) : () -> Unit {
    override fun invoke() {
        pendingDeletion.value = null
    }
}
