/*
 * Carries an external panic trigger's status, detail, space id and location flag.
 */
package fr.quatania.sos.ajaxbridge

data class AjaxExternalPanicResult(
    val status: AjaxPanicStatus,
    val detail: String,
    val spaceId: String?,
    val withLocation: Boolean,
)
