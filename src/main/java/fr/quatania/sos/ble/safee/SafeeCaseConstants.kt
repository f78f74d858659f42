/*
 * Fixed source key and display name strings for this device.
 */
package fr.quatania.sos.ble.safee

object SafeeCaseConstants {
    const val SOURCE = "safee_case"
    const val DISPLAY_NAME = "Safee Case"
}
