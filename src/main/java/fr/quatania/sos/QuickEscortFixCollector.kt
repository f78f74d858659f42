/*
 * Handles one location fix at a time. A valid fix younger than 5 s becomes the shared position and
 * marks GPS fresh. The collector then suspends for the rest of that window and clears the fresh
 * flag.
 */
package fr.quatania.sos

import androidx.compose.runtime.MutableState
import fr.quatania.sos.location.CriticalLocationFix
import fr.quatania.sos.navigation.NavPoint
import kotlinx.coroutines.delay

internal class QuickEscortFixCollector(
    private val localPosition: MutableState<NavPoint?>,
    private val localGpsFresh: MutableState<Boolean>
) : suspend (CriticalLocationFix) -> Unit {
    override suspend fun invoke(fix: CriticalLocationFix) {
        val point = NavPoint(fix.latitude, fix.longitude)
        // A fix counts as fresh for 5 s after it was taken
        val delayMillis = 5000L - fix.ageMillis()
        if (point.valid() && delayMillis > 0L) {
            localPosition.value = point
            localGpsFresh.value = true
            // collectLatest cancels this wait when a newer fix arrives, so the flag is not cleared
            // while fixes keep coming; a fix aged 1200 ms waits 3800 ms.
            delay(delayMillis)
        }
        localGpsFresh.value = false
    }
}
