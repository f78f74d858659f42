/*
 * One logged panic test: time, source, target space, location flag and outcome.
 */
package fr.quatania.sos.ajaxbridge

data class AjaxTestHistoryItem(
    val at: Long,
    val source: String,
    val spaceId: String,
    val spaceName: String,
    val withLocation: Boolean,
    val status: AjaxPanicStatus,
    val detail: String
)
