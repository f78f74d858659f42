/*
 * Builds a new API client for each call and returns the WebRTC config for one event.
 */
package fr.quatania.sos

import fr.quatania.sos.network.SosApi
import fr.quatania.sos.network.WebRtcConfig

internal suspend fun fetchLiveWebRtcConfig(apiBaseUrl: String, token: String, eventId: String): WebRtcConfig =
            SosApi(apiBaseUrl).fetchWebRtcConfig(token, eventId)
