package fr.quatania.sos.ajaxbridge

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.ui.input.pointer.AwaitPointerEventScope

private class PointerHold3SecondsHandler(
    private val onHeld: () -> Unit,
) {
    // Calls onHeld once the pointer has stayed down for three seconds, then waits for release.
    suspend fun AwaitPointerEventScope.handle() {
        // Accepts a down event even if another handler consumed it.
        awaitFirstDown(requireUnconsumed = false)
        // Null means there was no release or cancel within 3000 ms.
        val released = withTimeoutOrNull(3_000L) {
            waitForUpOrCancellation()
            true
        }
        if (released == null) {
            onHeld()
            // Waits for the release so one hold fires onHeld only once.
            waitForUpOrCancellation()
        }
    }
}
