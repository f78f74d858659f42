/*
 * WKF300 link states, from disabled or unassociated through scanning, detected and missing.
 */
package fr.quatania.sos.ble.wkf300

enum class Wkf300ConnectionState {
    DISABLED,
    NOT_ASSOCIATED,
    SCANNING,
    DETECTED,
    MISSING,
    CRITICAL_MISSING
}
