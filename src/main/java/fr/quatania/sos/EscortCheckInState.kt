/*
 * Tracks whether an escort check-in is required. Once a dated update has been accepted, later
 * updates are accepted only if their timestamp is not older. update returns the resulting flag.
 */
package fr.quatania.sos

import java.time.Instant
import java.time.LocalDateTime
import java.time.OffsetDateTime
import java.time.ZoneOffset

class EscortCheckInState {
    private var required = false
    private var revision: Instant? = null

    fun update(
        required: Boolean,
        requestedAt: String?,
        respondedAt: String?,
    ): Boolean {
        // The revision is the later of the two parsable timestamps. For example, requested 10:00
        // and responded 10:05 give 10:05. If neither parses, the revision is null.
        val sourceRevision = listOfNotNull(parse(requestedAt), parse(respondedAt)).maxOrNull()
        val currentRevision = revision
        if (currentRevision != null) {
            // Older or undated updates keep the current state.
            if (sourceRevision == null || sourceRevision < currentRevision) {
                return this.required
            }
            // At the same revision, a switch from not required to required is refused, so the
            // cleared state stands.
            if (sourceRevision == currentRevision && !this.required && required) {
                return false
            }
        }
        revision = sourceRevision
        this.required = required
        return required
    }

    private fun parse(raw: String?): Instant? {
        if (raw.isNullOrBlank()) return null
        return runCatching { OffsetDateTime.parse(raw).toInstant() }
            .recoverCatching { LocalDateTime.parse(raw).toInstant(ZoneOffset.UTC) }
            .getOrNull()
    }
}
