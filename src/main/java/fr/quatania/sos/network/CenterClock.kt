/*
 * Holds one shared sample of a server-reported time, tied to elapsed-clock timestamps. observe
 * builds a sample and keeps the newest one. nowMillis projects that sample forward with
 * SystemClock.elapsedRealtime, or falls back to the device wall clock when the base URL differs.
 * The request and response stamps must therefore use the elapsedRealtime scale.
 */
package fr.quatania.sos.network

import android.os.SystemClock

object CenterClock {
    @Volatile
    private var reference: CenterTimeSample? = null

    @Synchronized
    fun observe(baseUrl: String, dateMillis: Long, requestStartedAt: Long, responseReceivedAt: Long) {
        val next = centerTimeSample(baseUrl, dateMillis, requestStartedAt, responseReceivedAt) ?: return
        val current = reference
        // An older reception is dropped and an equal one replaces the current sample, so the
        // latest observation wins.
        if (next.receivedAt >= (current?.receivedAt ?: 0L)) {
            reference = next
        }
    }

    fun nowMillis(baseUrl: String?): Long {
        val sample = reference?.takeIf { it.baseUrl == baseUrl }
        return sample?.at(SystemClock.elapsedRealtime()) ?: System.currentTimeMillis()
    }
}

fun centerTimeSample(
    baseUrl: String,
    dateMillis: Long,
    requestStartedAt: Long,
    responseReceivedAt: Long,
): CenterTimeSample? {
    val roundTrip = responseReceivedAt - requestStartedAt
    // For example, start 1000 and receipt 1400 give a round trip of 400, so wallAtReception is
    // date plus 200 plus 500.
    if (roundTrip !in 0L..2000L || dateMillis <= 0L) return null
    return CenterTimeSample(
        baseUrl = baseUrl,
        wallAtReception = dateMillis + roundTrip / 2 + 500,
        receivedAt = responseReceivedAt,
    )
}
