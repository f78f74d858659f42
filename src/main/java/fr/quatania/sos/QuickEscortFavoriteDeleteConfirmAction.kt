/*
 * Clears the pending deletion first, then passes the held favorite's id to onFavoriteDelete.
 */
package fr.quatania.sos

import androidx.compose.runtime.MutableState

internal class QuickEscortFavoriteDeleteConfirmAction(
    private val onFavoriteDelete: (String) -> Unit,
    private val favorite: EscortFavoriteAddress,
    private val pendingDelete: MutableState<EscortFavoriteAddress?>
) : () -> Unit {
    override fun invoke() {
        pendingDelete.value = null
        onFavoriteDelete(favorite.id)
    }
}
