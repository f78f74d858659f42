/*
 * Holds string constants for the bridge: the gateway host name, an app label, the client version,
 * OS, device model and type, and two source tags.
 */
package fr.quatania.sos.ajaxbridge

object AjaxBridgeDefaults {
    const val HOST = "mobile-gw.prod.ajax.systems"
    const val APP_LABEL = "Ajax"
    const val CLIENT_VERSION = "3.30"
    const val CLIENT_OS = "Android"
    const val CLIENT_DEVICE_MODEL = "SM-A536B"
    const val CLIENT_DEVICE_TYPE = "MOBILE"
    const val SOURCE_TEST_BUTTON = "ajax_bridge_debug_button"
    const val SOURCE_WKF300 = "wkf300"
}
