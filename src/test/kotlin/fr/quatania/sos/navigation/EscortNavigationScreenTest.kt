/*
 * Checks that EscortNavigationScreen loads its route when the loader lambda arrives only after the
 * screen is on display. The loader is held in Compose state, so assigning it recomposes the
 * screen. The test then waits for idle and expects the loader to have been called exactly once,
 * with the session id, and the loading text to be gone.
 */
package fr.quatania.sos.navigation

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class EscortNavigationScreenTest {
    @get:Rule
    val compose = createComposeRule()

    @Test
    fun aLoaderThatComesWhileTheScreenIsShownLoadsTheRoute() {
        // Starting at null keeps the screen on its loading text until a loader is set.
        var loader by mutableStateOf<(suspend (String) -> EscortNavigationData)?>(null)
        val asked = mutableListOf<String>()
        compose.setContent {
            EscortNavigationScreen(
                sessionId = "e1", destinationType = "HOME", destinationLabel = "Maison", destination = NavPoint(43.9466, 4.806),
                estimatedArrivalAt = null, distanceMeters = 800, safetyMarginMinutes = 10, riskScore = 0, riskLevel = "LOW",
                nowMillis = 0L, connectivityLost = false, centerConnected = true, completionInProgress = false,
                position = NavPoint(43.9416, 4.8055), gpsAvailable = true, visible = true, loader = loader,
                showChat = false, onChat = {}, onPanic = {}, onFinish = {},
            )
        }
        compose.onNodeWithText("Chargement de l’itinéraire…").assertExists()

        // The fake loader records each id it is asked for and returns a two-point route.
        loader = { id -> asked += id; EscortNavigationData(id, listOf(NavPoint(43.9416, 4.8055), NavPoint(43.9466, 4.806)), emptyList(), null) }
        compose.waitForIdle()
        assertEquals(listOf("e1"), asked)
        compose.onNodeWithText("Chargement de l’itinéraire…").assertDoesNotExist()
    }
}
