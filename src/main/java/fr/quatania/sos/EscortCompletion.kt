/*
 * Builds, stores as JSON, and reads back the summary of a finished escort, and wipes the escort
 * fields in SecureDeviceStore. buildEscortCompletionSummary reads those same store fields, so it
 * must run before clearActiveEscortState resets them. Otherwise the summary would show default
 * labels and zero duration. Encoding and parsing share the same snake_case keys.
 */
package fr.quatania.sos

import fr.quatania.sos.storage.SecureDeviceStore
import org.json.JSONObject

fun buildEscortCompletionSummary(
    store: SecureDeviceStore,
    arrivedAt: Long = System.currentTimeMillis(),
): EscortCompletionSummary {
    // A missing or non-positive start time falls back to the arrival time, giving a duration of 0
    // rather than a huge value.
    val startedAt = store.escortStartedAt.takeIf { it > 0 } ?: arrivedAt
    // Duration is clamped at zero and truncated to whole seconds: a start of 1000 and an arrival
    // of 62500 give 61.
    return EscortCompletionSummary(
        destinationType = store.escortDestinationType.orEmpty().ifBlank { "CUSTOM" },
        destinationLabel = store.escortDestinationLabel.orEmpty().ifBlank { "Destination" },
        destinationAddress = store.escortDestinationAddress.orEmpty(),
        durationSeconds = (arrivedAt - startedAt).coerceAtLeast(0L) / 1000L,
        distanceMeters = store.escortDistanceMeters.coerceAtLeast(0),
        arrivedAt = arrivedAt,
    )
}

fun encodeEscortCompletionSummary(summary: EscortCompletionSummary): String {
    return JSONObject()
        .put("destination_type", summary.destinationType)
        .put("destination_label", summary.destinationLabel)
        .put("destination_address", summary.destinationAddress)
        .put("duration_seconds", summary.durationSeconds)
        .put("distance_meters", summary.distanceMeters)
        .put("arrived_at", summary.arrivedAt)
        .toString()
}

fun parseEscortCompletionSummary(raw: String): EscortCompletionSummary? {
    if (raw.isBlank()) return null
    // Malformed JSON throws inside runCatching and ends as null instead of propagating.
    return runCatching {
        val json = JSONObject(raw)
        // Missing keys take defaults: a missing arrived_at becomes 0, which the takeIf below
        // rejects. An empty destination_type is kept, because the CUSTOM default applies only when
        // the key is absent.
        EscortCompletionSummary(
            destinationType = json.optString("destination_type", "CUSTOM"),
            destinationLabel = json.optString("destination_label").ifBlank { "Destination" },
            destinationAddress = json.optString("destination_address"),
            durationSeconds = json.optLong("duration_seconds").coerceAtLeast(0L),
            distanceMeters = json.optInt("distance_meters").coerceAtLeast(0),
            arrivedAt = json.optLong("arrived_at"),
        )
    }.getOrNull()?.takeIf { it.arrivedAt > 0 }
}

/**
 * Resets ids and timestamps to null or 0, and transport mode and risk level to fixed default
 * strings.
 */
fun clearActiveEscortState(store: SecureDeviceStore) {
    store.activeEscortId = null
    store.escortDestinationType = null
    store.escortDestinationLabel = null
    store.escortDestinationAddress = null
    store.escortDestinationLat = null
    store.escortDestinationLng = null
    store.escortEstimatedArrivalAt = null
    store.escortSafetyDeadlineAt = null
    store.escortDistanceMeters = 0
    store.escortSafetyMarginMinutes = 0
    store.escortTransportMode = "AUTO_UNKNOWN"
    store.escortRiskScore = 0
    store.escortRiskLevel = "NORMAL"
    store.escortStartedAt = 0L
    store.escortTimeoutWarningSentFor = null
    store.escortTimeoutLiveStartedFor = null
    store.mobileSiaEscortFallbackActiveFor = null
    store.mobileSiaEscortLastHeartbeatAt = 0L
    store.mobileSiaEscortTimeoutSentFor = null
    store.mobileSiaEscortArrivalCandidateAt = 0L
    store.mobileSiaEscortArrivedLocallyFor = null
    store.pendingSafetyConfirmationType = null
}
