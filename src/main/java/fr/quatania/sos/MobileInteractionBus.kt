/*
 * Relays updates from producers to the SOS screens through a single process-wide object, with one
 * listener slot per channel. Each publish call stores the update as pending before notifying the
 * current listener. Assigning a listener replays whatever is pending, so a screen attached after
 * the event still receives it. Pending values live until a clear call removes them; some clear
 * calls need a matching id, and some channels keep only their active state. Escort check-in state
 * is scoped to one session id and is reset when the session changes or the risk is cleared.
 */
package fr.quatania.sos

/**
 * Bus d'evenements mobile partage entre les ecrans SOS.
 *
 * Chaque canal garde sa derniere mise a jour en attente et la rejoue au listener
 * qui s'abonne ensuite.
 */
object MobileInteractionBus {
    /**
     * A non-null listener immediately receives the pending speak request. Setting null only
     * detaches the listener and keeps the request pending.
     */
    var speakListener: ((SpeakRequest) -> Unit)? = null
        set(value) {
            field = value
            val pending = pendingRequest
            if (value != null && pending != null) {
                value.invoke(pending)
            }
        }
    private var pendingRequest: SpeakRequest? = null
    var chatListener: ((MobileChatUpdate) -> Unit)? = null
        set(value) {
            field = value
            // Replay order is the open signal first, if chat was ever opened, then every buffered
            // message in publication order.
            if (value != null && chatOpened) {
                value.invoke(MobileChatUpdate(open = true))
            }
            if (value != null) {
                pendingChatMessages.forEach { message ->
                    value.invoke(MobileChatUpdate(message = message))
                }
            }
        }
    private var chatOpened: Boolean = false
    /**
     * Messages are deduplicated by id when published. No method in this object removes entries, so
     * each newly attached chat listener receives the whole history.
     */
    private val pendingChatMessages = mutableListOf<MobileChatMessage>()
    var escortConnectivityListener: ((EscortConnectivityUpdate) -> Unit)? = null
        set(value) {
            field = value
            // The channels from here on replay their single latest pending update to a newly
            // assigned listener.
            pendingEscortConnectivity?.let { pending -> value?.invoke(pending) }
        }
    private var pendingEscortConnectivity: EscortConnectivityUpdate? = null
    var siaFallbackListener: ((SiaFallbackUpdate) -> Unit)? = null
        set(value) {
            field = value
            pendingSiaFallback?.let { pending -> value?.invoke(pending) }
        }
    private var pendingSiaFallback: SiaFallbackUpdate? = null
    var escortTimeoutListener: ((EscortTimeoutUpdate) -> Unit)? = null
        set(value) {
            field = value
            pendingEscortTimeout?.let { pending -> value?.invoke(pending) }
        }
    private var pendingEscortTimeout: EscortTimeoutUpdate? = null
    var escortCompletedListener: ((EscortCompletedUpdate) -> Unit)? = null
        set(value) {
            field = value
            pendingEscortCompleted?.let { pending -> value?.invoke(pending) }
        }
    private var pendingEscortCompleted: EscortCompletedUpdate? = null
    var escortRiskListener: ((EscortRiskUpdate) -> Unit)? = null
        set(value) {
            field = value
            pendingEscortRisk?.let { pending -> value?.invoke(pending) }
        }
    private var pendingEscortRisk: EscortRiskUpdate? = null
    var protectionPurgedListener: ((ProtectionPurgedUpdate) -> Unit)? = null
        set(value) {
            field = value
            pendingProtectionPurged?.let { value?.invoke(it) }
        }
    private var pendingProtectionPurged: ProtectionPurgedUpdate? = null
    var helpRequestClosedListener: ((HelpRequestClosedUpdate) -> Unit)? = null
        set(value) {
            field = value
            pendingHelpRequestClosed?.let { pending -> value?.invoke(pending) }
        }
    private var pendingHelpRequestClosed: HelpRequestClosedUpdate? = null
    var bluButtonListener: ((BluButtonUpdate) -> Unit)? = null
        set(value) {
            field = value
            pendingBluButtonUpdate?.let { pending -> value?.invoke(pending) }
        }
    private var pendingBluButtonUpdate: BluButtonUpdate? = null
    var safeeCaseListener: ((SafeeCaseUpdate) -> Unit)? = null
        set(value) {
            field = value
            pendingSafeeCaseUpdate?.let { pending -> value?.invoke(pending) }
        }
    private var pendingSafeeCaseUpdate: SafeeCaseUpdate? = null
    var wkf300Listener: ((Wkf300Update) -> Unit)? = null
        set(value) {
            field = value
            pendingWkf300Update?.let { pending -> value?.invoke(pending) }
        }
    private var pendingWkf300Update: Wkf300Update? = null
    /**
     * Identifies the session that checkInState belongs to. It is null until the first resolve call
     * and again after clearEscortRisk.
     */
    private var checkInSessionId: String? = null
    private var checkInState = EscortCheckInState()

    /** Résout l'etat du check-in d'escorte pour une session donnée, repart de zero si la session change. */
    fun resolveEscortCheckIn(
        sessionId: String,
        required: Boolean,
        requestedAt: String?,
        respondedAt: String?,
    ): Boolean {
        // With a different session id, earlier check-in history is dropped. For example, resolving
        // "A" and then "B" evaluates "B" against a fresh EscortCheckInState.
        if (checkInSessionId != sessionId) {
            checkInSessionId = sessionId
            checkInState = EscortCheckInState()
        }
        return checkInState.update(required, requestedAt, respondedAt)
    }

    fun publish(request: SpeakRequest) {
        // Storing the request before notifying lets a listener attached later still get it. Each
        // publish overwrites the previous request.
        pendingRequest = request
        speakListener?.invoke(request)
    }

    fun clear(requestId: String) {
        // The request is dropped only when the ids match, so clearing an older request cannot
        // discard a newer one.
        if (pendingRequest?.id == requestId) {
            pendingRequest = null
        }
    }

    fun openChat() {
        chatOpened = true
        chatListener?.invoke(MobileChatUpdate(open = true))
    }

    fun publishChatMessage(message: MobileChatMessage) {
        chatOpened = true
        // A duplicate id is not buffered again, but it is still sent to the current listener
        // below.
        if (pendingChatMessages.none { it.id == message.id }) {
            pendingChatMessages.add(message)
        }
        // The open signal goes out before every message, so the listener shows the chat even if it
        // never received openChat.
        chatListener?.invoke(MobileChatUpdate(open = true))
        chatListener?.invoke(MobileChatUpdate(message = message))
    }

    fun publishEscortConnectivity(lost: Boolean, message: String? = null) {
        val update = EscortConnectivityUpdate(
            lost = lost,
            message = message ?: if (lost) {
                "Connexion cloud perdue. Reconnexion automatique en cours."
            } else {
                "Connexion retablie. Retour par le cloud."
            }
        )
        // Only a lost state stays pending. A restored update is delivered live and discards the
        // pending loss. For example, publishing lost=true and then lost=false leaves nothing to
        // replay.
        pendingEscortConnectivity = update.takeIf { lost }
        escortConnectivityListener?.invoke(update)
    }

    fun publishSiaFallback(active: Boolean, message: String) {
        val update = SiaFallbackUpdate(active = active, message = message)
        // As with connectivity, only an active fallback is kept for replay.
        pendingSiaFallback = update.takeIf { active }
        siaFallbackListener?.invoke(update)
    }

    fun clearSiaFallback(
        message: String = "Centre SafeReturn rétabli. Fin du mode dégradé SIA DC-09."
    ) {
        // The end notice is sent only while a fallback is pending, so repeated calls emit at most
        // one inactive update.
        if (pendingSiaFallback != null) {
            pendingSiaFallback = null
            siaFallbackListener?.invoke(SiaFallbackUpdate(active = false, message = message))
        }
    }

    fun publishEscortTimeout(eventId: String) {
        val update = EscortTimeoutUpdate(
            eventId = eventId,
            message = "Heure limite depassee. SOS automatique active avec audio, video et tchat."
        )
        pendingEscortTimeout = update
        escortTimeoutListener?.invoke(update)
    }

    fun clearEscortTimeout(eventId: String) {
        // The timeout is removed only for the same event id, which keeps a newer event's timeout
        // pending.
        if (pendingEscortTimeout?.eventId == eventId) {
            pendingEscortTimeout = null
        }
    }

    fun publishEscortCompleted(summary: EscortCompletionSummary) {
        val update = EscortCompletedUpdate(summary)
        pendingEscortCompleted = update
        escortCompletedListener?.invoke(update)
    }

    fun publishEscortRisk(update: EscortRiskUpdate) {
        pendingEscortRisk = update
        escortRiskListener?.invoke(update)
    }

    /**
     * A check-in answered from the notification closes the prompt on screen; the service's
     * notification already shows [message].
     */
    fun publishEscortCheckAcknowledged(needsHelp: Boolean, message: String) {
        // With no pending risk update there is no prompt to close. Otherwise a copy with
        // checkInRequired false is republished, which also replaces the pending copy.
        val pending = pendingEscortRisk ?: return
        if (pending.checkInRequired) publishEscortRisk(pending.copy(checkInRequired = false))
    }

    fun clearEscortRisk() {
        pendingEscortRisk = null
        // Resetting the session here means the next resolveEscortCheckIn starts from a fresh
        // state, even if it uses the same session id.
        checkInSessionId = null
        checkInState = EscortCheckInState()
    }

    fun clearEscortCompleted() {
        pendingEscortCompleted = null
    }

    fun publishProtectionPurged(eventType: String) {
        val update = ProtectionPurgedUpdate(
            eventType = eventType,
            message = "Le centre a clôturé le traitement. Confirmez votre sécurité avec votre code."
        )
        // The purge notice stays pending until clearProtectionPurged is called, whatever the
        // eventType.
        pendingProtectionPurged = update
        protectionPurgedListener?.invoke(update)
    }

    fun clearProtectionPurged() {
        pendingProtectionPurged = null
    }

    fun publishHelpRequestClosed(eventId: String) {
        val update = HelpRequestClosedUpdate(
            eventId = eventId,
            message = "Demande d'aide clôturée par le centre."
        )
        pendingHelpRequestClosed = update
        helpRequestClosedListener?.invoke(update)
    }

    fun clearHelpRequestClosed(eventId: String) {
        // The notice is cleared only when the event id matches the stored one.
        if (pendingHelpRequestClosed?.eventId == eventId) {
            pendingHelpRequestClosed = null
        }
    }

    fun publishBluButton(update: BluButtonUpdate) {
        // The last three channels keep only the latest update, and this object offers no method to
        // clear them.
        pendingBluButtonUpdate = update
        bluButtonListener?.invoke(update)
    }

    fun publishSafeeCase(update: SafeeCaseUpdate) {
        pendingSafeeCaseUpdate = update
        safeeCaseListener?.invoke(update)
    }

    fun publishWkf300(update: Wkf300Update) {
        pendingWkf300Update = update
        wkf300Listener?.invoke(update)
    }
}
