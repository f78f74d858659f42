/*
 * Forwards callbacks from one event's live WebRTC session to the foreground service and to
 * MobileInteractionBus. Each callback first updates the service notification. Status text also
 * goes to WebRTC diagnostics, while speak requests and chat events are published on the bus.
 */
package fr.quatania.sos

import fr.quatania.sos.webrtc.MobileWebRtcSession

internal class LiveSessionListener(
    private val service: SosForegroundService,
    private val eventId: String,
) : MobileWebRtcSession.Listener {
    override fun onStatus(message: String) {
        service.updateNotification(message)
        service.reportWebRtcDiagnostic(eventId, message)
    }

    override fun onEventStatus(status: String) {
        // The store must still point at this listener's event, so a CLOSED status from a session
        // for another event is ignored.
        if (status == "CLOSED" && service.store.helpRequestEventId == eventId) {
            service.handleHelpRequestClosed(eventId)
        }
    }

    override fun onCanSpeakRequest(requestId: String, question: String) {
        service.updateNotification("Centre: pouvez-vous parler ?")
        MobileInteractionBus.publish(SpeakRequest(id = requestId, question = question))
    }

    override fun onChatOpened() {
        service.updateNotification("Tchat centre ouvert")
        MobileInteractionBus.openChat()
    }

    override fun onChatMessage(messageId: String, sender: String, text: String, sentAt: String) {
        service.updateNotification("Message tchat recu")
        MobileInteractionBus.publishChatMessage(MobileChatMessage(messageId, sender, text, sentAt))
    }
}
