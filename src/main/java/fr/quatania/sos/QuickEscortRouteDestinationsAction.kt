/*
 * Sets the shared route state to QuickEscortRoute.DESTINATIONS whenever invoked.
 */
package fr.quatania.sos

import androidx.compose.runtime.MutableState

internal class QuickEscortRouteDestinationsAction(
    private val route: MutableState<QuickEscortRoute>
) : () -> Unit {
    override fun invoke() {
        route.value = QuickEscortRoute.DESTINATIONS
    }
}
