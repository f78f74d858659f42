/*
 * An immutable location sample stamped on the elapsed-realtime clock, with helpers that grade it
 * through classifyGpsReliability and compare two samples. isBetterThan is what
 * CriticalLocationManager uses to pick the best fix during searches and when caching.
 */
package fr.quatania.sos.location

import android.os.SystemClock

data class CriticalLocationFix(
    val latitude: Double,
    val longitude: Double,
    val accuracy: Float?,
    val speed: Float?,
    val elapsedRealtimeNanos: Long,
) {
    /**
     * A "now" earlier than the fix is clamped to 0, so a future-stamped fix counts as brand new,
     * never as a negative age.
     */
    fun ageMillis(nowElapsedRealtimeNanos: Long = SystemClock.elapsedRealtimeNanos()): Long =
        ((nowElapsedRealtimeNanos - elapsedRealtimeNanos).coerceAtLeast(0L)) / 1_000_000L

    fun reliability(
        nowElapsedRealtimeNanos: Long = SystemClock.elapsedRealtimeNanos(),
    ): GpsReliability = classifyGpsReliability(
        accuracy = accuracy,
        ageMillis = ageMillis(nowElapsedRealtimeNanos),
    )

    fun isBetterThan(
        other: CriticalLocationFix?,
        nowElapsedRealtimeNanos: Long = SystemClock.elapsedRealtimeNanos(),
    ): Boolean {
        // With nothing to compare against, any fix that is not LOST counts as better.
        if (other == null) {
            return reliability(nowElapsedRealtimeNanos) != GpsReliability.LOST
        }
        val thisRank = reliability(nowElapsedRealtimeNanos).rank
        val otherRank = other.reliability(nowElapsedRealtimeNanos).rank
        if (thisRank != otherRank) return thisRank > otherRank
        // Rank decides first. On equal rank, a missing accuracy counts as worst, and on equal
        // accuracy the newer timestamp wins. Example: two RELIABLE fixes of 12 m and 30 m pick the
        // 12 m one.
        val thisAccuracy = accuracy ?: Float.MAX_VALUE
        val otherAccuracy = other.accuracy ?: Float.MAX_VALUE
        return if (thisAccuracy == otherAccuracy) {
            elapsedRealtimeNanos > other.elapsedRealtimeNanos
        } else {
            thisAccuracy < otherAccuracy
        }
    }
}
