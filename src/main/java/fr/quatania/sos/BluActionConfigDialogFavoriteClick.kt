/*
 * Click handler that marks one favorite as chosen in a shared draft action config.
 */
package fr.quatania.sos

import androidx.compose.runtime.MutableState
import fr.quatania.sos.bluetooth.BluButtonActionConfig

internal class BluActionConfigDialogFavoriteClick(
    private val favorite: EscortFavoriteAddress,
    private val draftState: MutableState<BluButtonActionConfig>,
) : Function0<Unit> {
    override fun invoke() {
        // The copy keeps the draft's action, and only favoriteId changes.
        draftState.value = draftState.value.copy(favoriteId = favorite.id)
    }
}
