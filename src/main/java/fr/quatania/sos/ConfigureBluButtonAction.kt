/*
 * Wraps MainActivity.configureBluButtonAction as a two-argument function object that passes the
 * button press and its action config straight through, in that order.
 */
package fr.quatania.sos

import fr.quatania.sos.bluetooth.BluButtonActionConfig
import fr.quatania.sos.bluetooth.ShellyButtonPress

internal class ConfigureBluButtonAction(
    private val activity: MainActivity,
) : (ShellyButtonPress, BluButtonActionConfig) -> Unit {
    override fun invoke(
        press: ShellyButtonPress,
        config: BluButtonActionConfig,
    ) {
        activity.configureBluButtonAction(press, config)
    }
}
