/*
 * Loads a session's navigation data over and over until cancelled. Each success records when it
 * happened. Failures raise a flag and lengthen the wait before the next try.
 */
package fr.quatania.sos.navigation

import android.os.SystemClock
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay

internal suspend fun runEscortLoader(
    sessionId: String,
    latestLoader: State<(suspend (String) -> EscortNavigationData)?>,
    data: MutableState<EscortNavigationData?>,
    fetchedAt: MutableState<Long>,
    fetchFailed: MutableState<Boolean>,
) {
    var failures = 0
    while (true) {
        try {
            // The loader is read again on each pass, so a replaced loader is used next time. A
            // null loader throws and counts as a failure.
            data.value = latestLoader.value?.invoke(sessionId) ?: error("No loader")
            fetchedAt.value = SystemClock.elapsedRealtime()
            fetchFailed.value = false
            failures = 0
        } catch (error: CancellationException) {
            // Rethrowing lets cancellation end the loop instead of counting it as a fetch failure.
            throw error
        } catch (e: Exception) {
            fetchFailed.value = true
            failures = (failures + 1).coerceAtMost(3)
        }
        // Waits 30 s after a success. After 1, 2 or 3 failures it waits 20 s, 40 s, then 60 s,
        // since 80 s is capped.
        delay(if (failures == 0) 30_000L else minOf(60_000L, 10_000L * (1L shl failures)))
    }
}
