/*
 * Builds the panic-button request for a space, sends it through AjaxGrpcClient and turns the reply
 * into an AjaxPanicStatus. Both triggerPanicFromExternalSource overloads end in pressPanicButton.
 * One reads the space id from the optional provider, and the other takes it directly and checks
 * that source is not blank. pressPanicButton returns SUCCESS only when reply field 1 is present,
 * and otherwise it always throws.
 */
package fr.quatania.sos.ajaxbridge

class AjaxPanicRepository(
    private val client: AjaxGrpcClient,
    private val selectedSpaceIdProvider: (() -> String?)? = null
) {
    suspend fun pressPanicButton(
        spaceId: String,
        latitude: Double? = null,
        longitude: Double? = null
    ): AjaxPanicStatus {
        // Space reference message, with spaceId as string field 1.
        val reqSpace = AjaxProto.message(AjaxProto.stringField(1, spaceId))
        // A location is sent only when both coordinates are given; a single coordinate on its own
        // is dropped.
        val locationBytes = if (latitude != null && longitude != null) {
            AjaxProto.message(
                AjaxProto.doubleField(1, latitude),
                AjaxProto.doubleField(2, longitude)
            )
        } else byteArrayOf()
        val request = AjaxProto.message(
            AjaxProto.messageField(1, reqSpace),
            if (locationBytes.isNotEmpty()) AjaxProto.messageField(2, locationBytes) else byteArrayOf()
        )
        val response = client.unary(PRESS_PANIC_PATH, request, authenticated = true)
        val fields = AjaxProto.parse(response)
        if (AjaxProto.bytes(fields, 1) != null) return AjaxPanicStatus.SUCCESS
        // Reply field 2 is parsed as a nested message, and the number of its first field is the
        // error kind. For example, a first field numbered 3 gives SPACE_NOT_FOUND, and an absent
        // field 2 gives ERROR.
        val err = AjaxProto.bytes(fields, 2)?.let { AjaxProto.parse(it) }.orEmpty().firstOrNull()?.number
        val status = when (err) {
            2 -> AjaxPanicStatus.PERMISSION_DENIED
            3 -> AjaxPanicStatus.SPACE_NOT_FOUND
            5 -> AjaxPanicStatus.HUB_NOT_ALLOWED
            else -> AjaxPanicStatus.ERROR
        }
        // Failures are thrown rather than returned, so callers see non-success statuses only
        // through AjaxBridgeException.
        throw AjaxBridgeException(status, status.userLabel())
    }

    suspend fun triggerPanicFromExternalSource(
        source: String,
        location: AjaxPanicLocation?
    ): AjaxPanicStatus {
        // A missing provider, a null id or a blank id each fail with SPACE_NOT_FOUND before any
        // network call.
        val spaceId = selectedSpaceIdProvider?.invoke()?.takeIf { it.isNotBlank() }
            ?: throw AjaxBridgeException(AjaxPanicStatus.SPACE_NOT_FOUND, "Espace Ajax non selectionne")
        return triggerPanicFromExternalSource(source, spaceId, location)
    }

    suspend fun triggerPanicFromExternalSource(
        source: String,
        spaceId: String,
        location: AjaxPanicLocation?
    ): AjaxPanicStatus {
        // source must be non-blank, but it is not part of the request that is sent.
        require(source.isNotBlank()) { "source required" }
        return pressPanicButton(
            spaceId = spaceId,
            latitude = location?.latitude,
            longitude = location?.longitude
        )
    }

    private companion object {
        // Methode gRPC du bouton panique d'un espace Ajax.
        const val PRESS_PANIC_PATH = "/systems.ajax.api.mobile.v2.space.SpaceService/pressPanicButton"
    }
}

/**
 * French user-facing labels; the when is exhaustive, so any new status needs a label here.
 */
fun AjaxPanicStatus.userLabel(): String = when (this) {
    AjaxPanicStatus.SUCCESS -> "Succes"
    AjaxPanicStatus.ERROR -> "Erreur Ajax"
    AjaxPanicStatus.PERMISSION_DENIED -> "Permission refusee"
    AjaxPanicStatus.SPACE_NOT_FOUND -> "Espace introuvable"
    AjaxPanicStatus.HUB_NOT_ALLOWED -> "Hub non autorise"
    AjaxPanicStatus.NETWORK_UNAVAILABLE -> "Reseau indisponible"
}
