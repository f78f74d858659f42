/*
 * Start callback for one favorite row. It marks the favorite as pending, then builds an escort
 * draft from it and passes the draft to onStart.
 */
package fr.quatania.sos

import androidx.compose.runtime.MutableState

internal class QuickFavoriteStartAction(
    private val favorite: EscortFavoriteAddress,
    private val onStart: (EscortDraft) -> Unit,
    private val pendingFavoriteId: MutableState<String?>
) : () -> Unit {
    override fun invoke() {
        // Set before onStart so the row shows progress from this call on. A blank address is sent
        // as null, and the safety margin is fixed at 10 minutes.
        pendingFavoriteId.value = favorite.id
        onStart(
            EscortDraft(
                destinationType = quickInferDestinationType(favorite.label),
                destinationLabel = favorite.label,
                destinationAddress = favorite.address.ifBlank { null },
                destinationLat = favorite.latitude,
                destinationLng = favorite.longitude,
                safetyMarginMinutes = 10
            )
        )
    }
}
