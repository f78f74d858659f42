/*
 * Carries the endpoint, attempt number and optional response or error of one send attempt.
 */
package fr.quatania.sos.sia

data class MobileSiaAttemptDetail(
    val endpoint: String,
    val attempt: Int,
    val response: String? = null,
    val error: String? = null,
)
