/*
 * Click handler that reports a new config with action SOS, built from the action alone, so no
 * previous favorite carries over.
 */
package fr.quatania.sos

import fr.quatania.sos.bluetooth.BluButtonAction
import fr.quatania.sos.bluetooth.BluButtonActionConfig

internal class BluButtonActionEditorSosClick(
    private val onConfigChange: (BluButtonActionConfig) -> Unit,
) : Function0<Unit> {
    override fun invoke() {
        onConfigChange(BluButtonActionConfig(BluButtonAction.SOS))
    }
}
