/*
 * Identifies one Ajax space by id, with display name and hub id.
 */
package fr.quatania.sos.ajaxbridge

data class AjaxSpace(
    val id: String,
    val name: String,
    val hubId: String
)
