/*
 * Signs a user in to an Ajax gateway by building protobuf requests, sending them as unary gRPC
 * calls and turning the reply into a login result. Password and TOTP logins differ only in their
 * request fields and path, and share one reply parser. A successful reply is stored as the current
 * session in the session manager before it is returned.
 */
package fr.quatania.sos.ajaxbridge

class AjaxAuthRepository(
    private val client: AjaxGrpcClient,
    private val sessionManager: AjaxSessionManager
) {
    /**
     * The password is sent only as the session manager's hash, and the email is trimmed, both here
     * and in the stored session.
     */
    suspend fun login(email: String, password: String): AjaxLoginResult {
        val payload = AjaxProto.message(
            AjaxProto.stringField(1, email.trim()),
            AjaxProto.stringField(2, sessionManager.passwordHash(password)),
            AjaxProto.intField(3, USER_ROLE_USER)
        )
        val response = client.unary(LOGIN_PASSWORD_PATH, payload, false)
        return parseLoginResponse(email = email.trim(), payload = response, isTotp = false)
    }

    /**
     * Field numbers differ from the password request: role is field 2 here, the code is field 3
     * and the request id is field 4, sent untrimmed.
     */
    suspend fun loginTotp(email: String, requestId: String, totp: String): AjaxLoginResult {
        val payload = AjaxProto.message(
            AjaxProto.stringField(1, email.trim()),
            AjaxProto.intField(2, USER_ROLE_USER),
            AjaxProto.stringField(3, totp.trim()),
            AjaxProto.stringField(4, requestId)
        )
        val response = client.unary(LOGIN_TOTP_PATH, payload, false)
        return parseLoginResponse(email = email.trim(), payload = response, isTotp = true)
    }

    /**
     * Field 1 of the reply holds success data and field 2 holds failure data; success is checked
     * first.
     */
    private fun parseLoginResponse(email: String, payload: ByteArray, isTotp: Boolean): AjaxLoginResult {
        val root = AjaxProto.parse(payload)
        val success = AjaxProto.bytes(root, 1)
        if (success != null) {
            val fields = AjaxProto.parse(success)
            // The session token arrives as raw bytes and is kept as a lowercase hex string.
            val sessionToken = AjaxProto.bytes(fields, 1)
                ?.joinToString(separator = "") { "%02x".format(it.toInt() and 0xff) }
                .orEmpty()
            val userData = AjaxProto.bytes(fields, 2)?.let(AjaxProto::parse).orEmpty()
            val userHexId = AjaxProto.string(userData, 1).orEmpty()
            // A response with success bytes can still lack a token or user id; it is then reported
            // as a failure and no session is stored.
            if (sessionToken.isBlank() || userHexId.isBlank()) {
                return AjaxLoginResult.Failure("Session Ajax incomplete")
            }
            val session = AjaxSession(
                email = email,
                sessionTokenHex = sessionToken,
                userHexId = userHexId,
                deviceId = sessionManager.deviceId()
            )
            sessionManager.setSession(session)
            return AjaxLoginResult.Success(session)
        }

        val failureFields = AjaxProto.bytes(root, 2)?.let(AjaxProto::parse).orEmpty()
        // Only a password login can ask for two-factor: a nested field 2 gives TotpRequired
        // carrying its field 1, which may be empty.
        if (!isTotp) {
            AjaxProto.bytes(failureFields, 2)?.let { nested ->
                val token = AjaxProto.string(AjaxProto.parse(nested), 1).orEmpty()
                return AjaxLoginResult.TotpRequired(token)
            }
        }

        // The failure case is the number of the first failure field, and the codes shift between
        // flows: 4 means an invalid code for TOTP but a locked account for a password. An empty
        // failure falls to the default.
        val message = when (failureFields.firstOrNull()?.number) {
            1 -> "Requete Ajax refusee"
            2 -> if (isTotp) "Compte non confirme" else "2FA requise"
            3 -> if (isTotp) "Compte verrouille" else "Compte non confirme"
            4 -> if (isTotp) "Code 2FA invalide" else "Compte verrouille"
            5 -> "Identifiants invalides"
            else -> "Connexion Ajax refusee"
        }
        return AjaxLoginResult.Failure(message)
    }

    private companion object {
        const val LOGIN_PASSWORD_PATH =
            "/systems.ajax.api.ecosystem.v3.mobilegwsvc.service.login_by_password.LoginByPasswordService/execute"
        const val LOGIN_TOTP_PATH =
            "/systems.ajax.api.ecosystem.v3.mobilegwsvc.service.login_by_totp.LoginByTotpService/execute"
        /**
         * Sent as the role in both login requests.
         */
        const val USER_ROLE_USER = 1
    }
}
