/*
 * Confirms deletion of one captured zone: clears the pending-deletion state, then passes the
 * zone's id to onDelete.
 */
package fr.quatania.sos

import androidx.compose.runtime.MutableState
import fr.quatania.sos.network.SafeZone

internal class ConfirmZoneDeletion(private val onDelete: (String) -> Unit, private val zone: SafeZone, private val pendingDeletion: MutableState<SafeZone?>) : () -> Unit {
    override fun invoke() {
        pendingDeletion.value = null
        onDelete(zone.id)
    }
}
