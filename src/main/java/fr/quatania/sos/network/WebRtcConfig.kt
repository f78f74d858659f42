/*
 * Pairs an event id and websocket URL with a list of IceServerConfig entries.
 */
package fr.quatania.sos.network

data class WebRtcConfig(
    val eventId: String,
    val websocketUrl: String,
    val iceServers: List<IceServerConfig>,
)
