package fr.quatania.sos

import org.json.JSONObject

/**
 * Données encodées dans un QR ou un code d'activation longue durée :
 * le code d'activation et l'URL de base de l'API.
 */
data class ActivationPayload(
    val activationCode: String,
    val apiBaseUrl: String
) {
    companion object {
        /**
         * Both forms carry the same JSON object, {"activation_code": …, "api_base_url": …}; null when the text is
         * not that object or either field is blank.
         */
        fun parse(raw: String): ActivationPayload? = runCatching {
            val json = JSONObject(raw.trim())
            ActivationPayload(json.getString("activation_code").trim(), json.getString("api_base_url").trim())
        }.getOrNull()?.takeIf { it.activationCode.isNotBlank() && it.apiBaseUrl.isNotBlank() }
    }
}
