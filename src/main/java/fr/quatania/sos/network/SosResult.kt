/*
 * Holds the three string fields read from the SOS endpoint reply.
 */
package fr.quatania.sos.network

data class SosResult(
    val eventId: String,
    val dashboardUrl: String,
    val status: String,
)
