/*
 * Holds one saved login's email, token, user id, device id and label.
 */
package fr.quatania.sos.ajaxbridge

data class AjaxSession(
    val email: String,
    val sessionTokenHex: String,
    val userHexId: String,
    val deviceId: String,
    val appLabel: String = "Ajax"
)
