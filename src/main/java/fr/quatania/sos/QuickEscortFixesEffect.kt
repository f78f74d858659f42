/*
 * Runs as a coroutine effect that streams navigation fixes from CriticalLocationManager into the
 * shared position and freshness states. conflate drops fixes that pile up while one is being
 * handled, and collectLatest cancels the pending freshness wait whenever a newer fix arrives.
 */
package fr.quatania.sos

import android.content.Context
import androidx.compose.runtime.MutableState
import fr.quatania.sos.location.CriticalLocationManager
import fr.quatania.sos.navigation.NavPoint
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.conflate

internal class QuickEscortFixesEffect(
    private val context: Context,
    private val localPosition: MutableState<NavPoint?>,
    private val localGpsFresh: MutableState<Boolean>
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        try {
            CriticalLocationManager.get(context)
                .navigationFixes
                .conflate()
                .collectLatest(QuickEscortFixCollector(localPosition, localGpsFresh))
        } finally {
            // Runs on cancellation too, so leaving the effect never leaves GPS marked fresh.
            localGpsFresh.value = false
        }
    }
}
