/*
 * Click handler that reports a new config with action VIGILANCE_30, built from the action alone
 * rather than copied from the current config.
 */
package fr.quatania.sos

import fr.quatania.sos.bluetooth.BluButtonAction
import fr.quatania.sos.bluetooth.BluButtonActionConfig

internal class BluButtonActionEditorVigilanceClick(
    private val onConfigChange: (BluButtonActionConfig) -> Unit,
) : Function0<Unit> {
    override fun invoke() {
        onConfigChange(BluButtonActionConfig(BluButtonAction.VIGILANCE_30))
    }
}
