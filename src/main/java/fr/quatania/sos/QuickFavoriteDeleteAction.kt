/*
 * Delete callback for one favorite row; it deletes nothing itself and only records the favorite in
 * the shared pendingDelete state.
 */
package fr.quatania.sos

import androidx.compose.runtime.MutableState

internal class QuickFavoriteDeleteAction(
    private val favorite: EscortFavoriteAddress,
    private val pendingDelete: MutableState<EscortFavoriteAddress?>
) : () -> Unit {
    override fun invoke() {
        pendingDelete.value = favorite
    }
}
