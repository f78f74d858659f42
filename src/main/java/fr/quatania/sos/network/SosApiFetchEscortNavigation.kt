/*
 * Fetches one event's map context, parses it and rejects a result whose event id differs from the
 * one asked for.
 */
package fr.quatania.sos.network

import fr.quatania.sos.navigation.EscortNavigationData

internal suspend fun SosApi.fetchEscortNavigation(eventId: String, token: String): EscortNavigationData {
        // Only 1 to 64 letters, digits, underscores or hyphens pass, which keeps the id a single
        // path segment.
        require(eventId.matches(Regex("[A-Za-z0-9_-]{1,64}")))
        val payload = get("/api/mobile/events/$eventId/map-context", token)
        return EscortNavigationData.parse(payload).also { context ->
            check(context.eventId == eventId) { "Mauvais contexte cartographique" }
        }
    }
