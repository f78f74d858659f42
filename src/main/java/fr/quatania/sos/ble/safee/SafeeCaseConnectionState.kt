/*
 * Link states; the service sets NOT_ASSOCIATED and ERROR directly.
 */
package fr.quatania.sos.ble.safee

enum class SafeeCaseConnectionState {
    DISABLED,
    NOT_ASSOCIATED,
    SCANNING,
    DETECTED,
    CONNECTING,
    CONNECTED,
    UNAVAILABLE,
    ERROR,
}
