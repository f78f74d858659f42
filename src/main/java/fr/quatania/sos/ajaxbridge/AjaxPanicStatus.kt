/*
 * Outcomes of a panic call; the shown code throws every value except SUCCESS inside
 * AjaxBridgeException.
 */
package fr.quatania.sos.ajaxbridge

enum class AjaxPanicStatus {
    SUCCESS,
    ERROR,
    PERMISSION_DENIED,
    SPACE_NOT_FOUND,
    HUB_NOT_ALLOWED,
    NETWORK_UNAVAILABLE
}
