/*
 * Sends terminal telemetry in a loop for as long as there is an event, an escort or a paired
 * button to report on.
 */
package fr.quatania.sos

import fr.quatania.sos.network.SosApi
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

internal suspend fun SosForegroundService.runTerminalTelemetry(
    scope: CoroutineScope,
    baseUrl: String,
    token: String,
) {
    val api = SosApi(baseUrl)
    while (scope.isActive) {
        // Stops once there is no active event, no escort and no paired button.
        val shouldRun = store.activeEventId != null ||
            store.activeEscortId != null ||
            !store.bluButtonAddress.isNullOrBlank()
        if (!shouldRun) break
        // A failed send is swallowed, so one network error does not end the loop.
        runCatching {
            api.sendTerminalTelemetry(token, buildTerminalTelemetry())
        }
        // The interval is re-read after every send: an active event or escort uses the active
        // interval, and a paired button alone uses the idle one.
        delay(
            when {
                store.activeEventId != null -> SosForegroundService.TERMINAL_TELEMETRY_INTERVAL_MS
                store.activeEscortId != null -> SosForegroundService.TERMINAL_TELEMETRY_INTERVAL_MS
                else -> SosForegroundService.TERMINAL_IDLE_TELEMETRY_INTERVAL_MS
            },
        )
    }
    // Runs only when the loop ends through the stop check or an inactive scope; a cancellation
    // thrown by delay skips it.
    terminalTelemetryJob = null
}
