/*
 * Click handler that reports a new config with action NONE and leaves favoriteId at the
 * constructor's default.
 */
package fr.quatania.sos

import fr.quatania.sos.bluetooth.BluButtonAction
import fr.quatania.sos.bluetooth.BluButtonActionConfig

internal class BluButtonActionEditorNoneClick(
    private val onConfigChange: (BluButtonActionConfig) -> Unit,
) : Function0<Unit> {
    override fun invoke() {
        onConfigChange(BluButtonActionConfig(BluButtonAction.NONE))
    }
}
