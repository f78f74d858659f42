/*
 * Login outcome: a session, a request id for a TOTP step, or a failure message.
 */
package fr.quatania.sos.ajaxbridge

sealed class AjaxLoginResult {
    data class Success(val session: AjaxSession) : AjaxLoginResult()
    data class TotpRequired(val requestId: String) : AjaxLoginResult()
    data class Failure(val message: String) : AjaxLoginResult()
}
