/*
 * Click handler that switches a button's action to ESCORT and reports the new config through the
 * callback.
 */
package fr.quatania.sos

import fr.quatania.sos.bluetooth.BluButtonAction
import fr.quatania.sos.bluetooth.BluButtonActionConfig

internal class BluButtonActionEditorEscortClick(
    private val onConfigChange: (BluButtonActionConfig) -> Unit,
    private val config: BluButtonActionConfig,
    private val favorites: List<EscortFavoriteAddress>,
) : Function0<Unit> {
    override fun invoke() {
        // Keep the chosen favorite, otherwise fall back to the first saved one
        onConfigChange(
            BluButtonActionConfig(
                BluButtonAction.ESCORT,
                config.favoriteId ?: favorites.firstOrNull()?.id
            )
        )
    }
}
