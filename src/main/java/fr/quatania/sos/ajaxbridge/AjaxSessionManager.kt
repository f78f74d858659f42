/*
 * Keeps the Ajax session in memory, mirrored to AjaxSecureStorage, and builds call metadata from
 * it. setSession and clear change memory and storage together, and callMetadata adds session
 * fields to the device fields only while signed in.
 */
package fr.quatania.sos.ajaxbridge

import java.security.MessageDigest
import java.util.UUID

class AjaxSessionManager(
    private val storage: AjaxSecureStorage
) {
    private var currentSession: AjaxSession? = storage.loadSession()

    fun getSession(): AjaxSession? = currentSession

    fun isAuthenticated(): Boolean = currentSession != null

    /**
     * Creates a random UUID once and saves it, so later calls return the same id.
     */
    fun deviceId(): String {
        val existing = storage.deviceId
        if (existing != null) return existing
        val created = UUID.randomUUID().toString()
        storage.deviceId = created
        return created
    }

    /**
     * Hex-encodes the SHA-256 digest of the UTF-8 bytes; masking with 0xff keeps negative bytes as
     * two digits, giving 64 lowercase characters.
     */
    fun passwordHash(password: String): String {
        val digest = MessageDigest.getInstance("SHA-256").digest(password.toByteArray(Charsets.UTF_8))
        return digest.joinToString(separator = "") { byte -> "%02x".format(byte.toInt() and 0xff) }
    }

    fun setSession(session: AjaxSession) {
        currentSession = session
        storage.saveSession(session)
    }

    fun clear() {
        currentSession = null
        storage.clearSession()
    }

    fun deviceMetadata(): Map<String, String> {
        return mapOf(
            "client-device-id" to deviceId(),
            "client-device-model" to "SM-A536B",
            "client-os" to "Android",
            "client-version-major" to "3.30",
            "application-label" to "Ajax",
            "client-device-type" to "MOBILE"
        )
    }

    fun callMetadata(): Map<String, String> {
        // With no session only the six device fields are sent; with one, no keys overlap, so all
        // ten survive the merge.
        val session = currentSession ?: return deviceMetadata()
        return mapOf(
            "client-session-token" to session.sessionTokenHex,
            "a911-user-id" to session.userHexId,
            "client-user-login" to session.email,
            "client-user-role" to "USER",
        ) + deviceMetadata()
    }
}
