package fr.quatania.sos.network

import android.os.SystemClock

object CenterClock {
    @Volatile
    private var reference: CenterTimeSample? = null

    @Synchronized
    fun observe(baseUrl: String, dateMillis: Long, requestStartedAt: Long, responseReceivedAt: Long) {
        val next = centerTimeSample(baseUrl, dateMillis, requestStartedAt, responseReceivedAt) ?: return
        val current = reference
        if (next.receivedAt >= (current?.receivedAt ?: 0L)) {
            reference = next
        }
    }

    fun nowMillis(baseUrl: String?): Long {
        val sample = reference?.takeIf { it.baseUrl == baseUrl?.trimEnd(*charArrayOf()) }
        return sample?.at(SystemClock.elapsedRealtime()) ?: System.currentTimeMillis()
    }
}
