/*
 * Server time pinned to an elapsed-clock stamp; at extrapolates forward and never moves backward.
 */
package fr.quatania.sos.network

data class CenterTimeSample(
    val baseUrl: String,
    val wallAtReception: Long,
    val receivedAt: Long,
) {
    fun at(elapsedAtRead: Long): Long = wallAtReception + (elapsedAtRead - receivedAt).coerceAtLeast(0L)
}
