/*
 * Clears the pending favorite deletion without deleting anything.
 */
package fr.quatania.sos

import androidx.compose.runtime.MutableState

internal class QuickEscortPendingDeleteCancelAction(
    private val pendingDelete: MutableState<EscortFavoriteAddress?>
) : () -> Unit {
    override fun invoke() {
        pendingDelete.value = null
    }
}
