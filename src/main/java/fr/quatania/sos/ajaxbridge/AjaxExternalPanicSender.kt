/*
 * Sends a panic from an external source using the stored Ajax session and selected space, then
 * records the outcome in stored history. The constructor chains storage, session manager, gRPC
 * client and panic repository, all built on the application context. trigger checks the session
 * and space before delegating to the repository, and maps any failure to a status.
 */
package fr.quatania.sos.ajaxbridge

import android.content.Context
import kotlin.coroutines.cancellation.CancellationException

class AjaxExternalPanicSender(context: Context) {
    private val storage = AjaxSecureStorage(context.applicationContext)
    private val sessionManager = AjaxSessionManager(storage)
    private val client = AjaxGrpcClient(sessionManager)
    /**
     * Passes a reference to the selectedSpaceId property, not the value it holds at construction
     * time.
     */
    private val panicRepository = AjaxPanicRepository(client, storage::selectedSpaceId)

    suspend fun trigger(source: String?, location: AjaxPanicLocation?): AjaxExternalPanicResult {
        val session = storage.loadSession()
        val spaceId = storage.selectedSpaceId
        val result = when {
            // These early checks return without calling the repository, so no request is made
            // without a session or space.
            session == null -> AjaxExternalPanicResult(AjaxPanicStatus.ERROR, "Session Ajax absente", spaceId, location != null)
            spaceId.isNullOrBlank() -> AjaxExternalPanicResult(AjaxPanicStatus.SPACE_NOT_FOUND, "Espace Ajax non selectionne", spaceId, location != null)
            else -> try {
                // A null source is sent as an empty string.
                val status = panicRepository.triggerPanicFromExternalSource(source.orEmpty(), location)
                AjaxExternalPanicResult(status, status.userLabel(), spaceId, location != null)
            } catch (cancelled: CancellationException) {
                throw cancelled
            } catch (error: Throwable) {
                // Bridge exceptions keep their own status; any other throwable is reported as
                // ERROR, while a cancellation goes on to the caller with no history written.
                val status = (error as? AjaxBridgeException)?.status ?: AjaxPanicStatus.ERROR
                AjaxExternalPanicResult(status, status.userLabel(), spaceId, location != null)
            }
        }
        // Every result that is not cancelled reaches this line, including the early session and
        // space failures; spaceName gets the space id, or "Ajax" when it is null.
        storage.appendHistory(
            AjaxTestHistoryItem(
                at = System.currentTimeMillis(),
                source = source.orEmpty(),
                spaceId = result.spaceId.orEmpty(),
                spaceName = result.spaceId ?: "Ajax",
                withLocation = result.withLocation,
                status = result.status,
                detail = result.detail,
            ),
        )
        return result
    }
}
