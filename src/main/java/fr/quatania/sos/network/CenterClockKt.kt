@file:JvmName("CenterClockKt")

package fr.quatania.sos.network

fun centerTimeSample(
    baseUrl: String,
    dateMillis: Long,
    requestStartedAt: Long,
    responseReceivedAt: Long,
): CenterTimeSample? {
    val roundTrip = responseReceivedAt - requestStartedAt
    if (roundTrip !in 0L..2000L || dateMillis <= 0L) return null
    return CenterTimeSample(
        baseUrl = baseUrl.trimEnd(*charArrayOf()),
        wallAtReception = dateMillis + roundTrip / 2 + 500,
        receivedAt = responseReceivedAt,
    )
}
