/*
 * Tracks whether a press is held: the state turns true when the press starts and false once it
 * ends.
 */
package fr.quatania.sos

import androidx.compose.foundation.gestures.PressGestureScope
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset

internal class EmergencyHoldPressHandler(
    private val pressed: MutableState<Boolean>
) : suspend (PressGestureScope, Offset) -> Unit {
    override suspend fun invoke(scope: PressGestureScope, offset: Offset) {
        pressed.value = true
        // Suspends until the pointer lifts or the gesture is cancelled; the result is ignored, so
        // both cases clear the flag.
        scope.tryAwaitRelease()
        pressed.value = false
    }
}
