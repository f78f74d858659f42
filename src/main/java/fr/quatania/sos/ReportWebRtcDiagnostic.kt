/*
 * Sends a WebRTC diagnostic status update cut to 300 characters; any failure is silently
 * discarded.
 */
package fr.quatania.sos

import fr.quatania.sos.network.SosApi

internal suspend fun reportWebRtcDiagnostic(apiBaseUrl: String, token: String, eventId: String, message: String) {
            runCatching { SosApi(apiBaseUrl).sendStatusUpdate(token, eventId, "WEBRTC_DIAGNOSTIC", message.take(300)) }
        }
