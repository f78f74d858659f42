/*
 * Fetches the user's Ajax spaces with one authenticated unary gRPC call and decodes the raw
 * protobuf reply into AjaxSpace values. listSpaces unwraps the outer message and passes each entry
 * to parseSpace, which drops entries without an id.
 */
package fr.quatania.sos.ajaxbridge

class AjaxSpacesRepository(
    private val client: AjaxGrpcClient
) {
    suspend fun listSpaces(): List<AjaxSpace> {
        val request = AjaxProto.message(
            AjaxProto.intField(1, 100),
        )
        val response = client.unary(
            methodPath = FIND_SPACES_PATH,
            requestPayload = request,
            authenticated = true,
        )
        val outer = AjaxProto.parse(response)
        // A reply without field 1 yields an empty list rather than an error.
        val entityBytes = AjaxProto.bytes(outer, 1) ?: return emptyList()
        val entity = AjaxProto.parse(entityBytes)
        // Only length-delimited field 1 entries are spaces; other fields are ignored.
        return entity
            .filter { it.number == 1 && it.wireType == 2 }
            .mapNotNull { parseSpace(it.bytes) }
    }

    private fun parseSpace(payload: ByteArray): AjaxSpace? {
        val fields = AjaxProto.parse(payload)
        val id = AjaxProto.string(fields, 1).orEmpty()
        if (id.isBlank()) return null
        val settingsBytes = AjaxProto.bytes(fields, 2)
        val settings = if (settingsBytes != null) AjaxProto.parse(settingsBytes) else emptyList()
        // A space with no settings or a blank name is shown under its id, and a missing field 999
        // leaves hubId empty.
        val name = AjaxProto.string(settings, 1).orEmpty().ifBlank { id }
        val hubId = AjaxProto.string(fields, 999).orEmpty()
        return AjaxSpace(id = id, name = name, hubId = hubId)
    }

    private companion object {
        const val FIND_SPACES_PATH =
            "/systems.ajax.api.ecosystem.v3.mobilegwsvc.service.find_user_spaces_with_pagination.FindUserSpacesWithPaginationService/execute"
    }
}
