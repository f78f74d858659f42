/*
 * Maps a button press to its default action: double press gives escort, long press gives SOS,
 * anything else none.
 */
package fr.quatania.sos.bluetooth

fun defaultBluButtonActionConfig(press: ShellyButtonPress): BluButtonActionConfig {
    return when (press) {
        ShellyButtonPress.DOUBLE_PRESS -> BluButtonActionConfig(BluButtonAction.ESCORT)
        ShellyButtonPress.LONG_PRESS -> BluButtonActionConfig(BluButtonAction.SOS)
        else -> BluButtonActionConfig(BluButtonAction.NONE)
    }
}
