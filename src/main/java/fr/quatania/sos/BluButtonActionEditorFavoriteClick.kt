/*
 * Click handler that reports a copy of the current config with favoriteId set to the tapped
 * favorite, keeping the current action.
 */
package fr.quatania.sos

import fr.quatania.sos.bluetooth.BluButtonActionConfig

internal class BluButtonActionEditorFavoriteClick(
    private val onConfigChange: (BluButtonActionConfig) -> Unit,
    private val config: BluButtonActionConfig,
    private val favorite: EscortFavoriteAddress,
) : Function0<Unit> {
    override fun invoke() {
        onConfigChange(config.copy(favoriteId = favorite.id))
    }
}
