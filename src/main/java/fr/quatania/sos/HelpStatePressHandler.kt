/*
 * Sets the pressed flag to true when a press begins and back to false when it ends.
 */
package fr.quatania.sos

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset

internal suspend fun androidx.compose.foundation.gestures.PressGestureScope.awaitHelpStatePress(
    offset: Offset,
    pressed: MutableState<Boolean>
) {
    pressed.value = true
    tryAwaitRelease()
    // This line runs on both release and cancellation, because the result of tryAwaitRelease is
    // ignored.
    pressed.value = false
}
