/*
 * Holds the settings for sending alarm events over TCP in ADM-CID format to a primary and a
 * secondary receiver, and converts them to and from JSON. fromJson accepts raw text or a parsed
 * object, fills in defaults and clamps the timing values. toJson writes the fields back under
 * snake_case keys, plus fixed format and transport entries. Each of the five event kinds has its
 * own rule with a qualifier, a code, an include_v flag and an event name; ruleJson writes each
 * rule, and fromJson reads each one with its own defaults.
 */
package fr.quatania.sos.sia

import fr.quatania.sos.network.optNullableString
import org.json.JSONObject

/**
 * Hosts and ports are not validated: a missing host stays an empty string and a missing port stays
 * 0.
 */
data class MobileSiaConfig(
    val enabled: Boolean,
    val disabledReason: String?,
    val mode: String,
    val account: String,
    val receiver: String,
    val prefix: String,
    val primaryHost: String,
    val primaryPort: Int,
    val secondaryHost: String,
    val secondaryPort: Int,
    val ackTimeoutMs: Int,
    val maxAttempts: Int,
    val includeTimestamp: Boolean,
    val fallbackDelayMs: Long,
    val sos: MobileSiaRule,
    val test: MobileSiaRule,
    val escortHeartbeat: MobileSiaRule,
    val escortTimeout: MobileSiaRule,
    val escortCancel: MobileSiaRule,
    val escortHeartbeatIntervalMs: Long,
    val clientName: String?,
    val userName: String?,
    val updatedAt: String?,
) {
    /**
     * format and transport are always written as constants and fromJson never reads them back.
     * With org.json, putting a null value removes the key, so a null disabledReason or updatedAt
     * is left out of the output, and a null client or user name leaves an empty nested object.
     */
    fun toJson(): JSONObject = JSONObject()
        .put("enabled", enabled)
        .put("disabled_reason", disabledReason)
        .put("mode", mode)
        .put("format", "ADM-CID")
        .put("transport", "TCP")
        .put("account", account)
        .put("receiver", receiver)
        .put("prefix", prefix)
        .put("primary_host", primaryHost)
        .put("primary_port", primaryPort)
        .put("secondary_host", secondaryHost)
        .put("secondary_port", secondaryPort)
        .put("ack_timeout_ms", ackTimeoutMs)
        .put("max_attempts", maxAttempts)
        .put("include_timestamp", includeTimestamp)
        .put("fallback_delay_ms", fallbackDelayMs)
        .put("sos", ruleJson(sos))
        .put("test", ruleJson(test))
        .put("escort_heartbeat", ruleJson(escortHeartbeat))
        .put("escort_timeout", ruleJson(escortTimeout))
        .put("escort_cancel", ruleJson(escortCancel))
        .put("escort_heartbeat_interval_ms", escortHeartbeatIntervalMs)
        .put("client", JSONObject().put("name", clientName))
        .put("user", JSONObject().put("display_name", userName))
        .put("updated_at", updatedAt)

    companion object {
        // Null or blank text gives null. runCatching turns any exception into null instead of
        // throwing, whether it comes from malformed JSON or from the object overload.
        fun fromJson(raw: String?): MobileSiaConfig? {
            if (raw.isNullOrBlank()) return null
            return runCatching { fromJson(JSONObject(raw)) }.getOrNull()
        }

        // Only a null object gives null; every missing key takes a default instead of failing the
        // parse.
        fun fromJson(json: JSONObject?): MobileSiaConfig? {
            if (json == null) return null
            // A rule object that is absent makes every ?: in its MobileSiaRule fall back to that
            // rule's default. A rule object that is present but lacks a key gets the same default
            // from the opt call, so either way an sos rule resolves to qualifier 1 and code 121.
            val sos = json.optJSONObject("sos")
            val test = json.optJSONObject("test")
            val escortHeartbeat = json.optJSONObject("escort_heartbeat")
            val escortTimeout = json.optJSONObject("escort_timeout")
            val escortCancel = json.optJSONObject("escort_cancel")
            // Timing values are clamped after defaulting. An ack_timeout_ms of 100 becomes 500 and
            // one of 90000 becomes 60000; max_attempts of 0 becomes 1; an
            // escort_heartbeat_interval_ms of 30000 becomes 60000. A blank prefix, such as "" or
            // spaces, is replaced with "0".
            return MobileSiaConfig(
                enabled = json.optBoolean("enabled", false),
                disabledReason = json.optNullableString("disabled_reason"),
                mode = json.optString("mode", "TEST"),
                account = json.optString("account"),
                receiver = json.optString("receiver"),
                prefix = json.optString("prefix", "0").ifBlank { "0" },
                primaryHost = json.optString("primary_host"),
                primaryPort = json.optInt("primary_port", 0),
                secondaryHost = json.optString("secondary_host"),
                secondaryPort = json.optInt("secondary_port", 0),
                ackTimeoutMs = json.optInt("ack_timeout_ms", 5_000).coerceIn(500, 60_000),
                maxAttempts = json.optInt("max_attempts", 3).coerceIn(1, 10),
                includeTimestamp = json.optBoolean("include_timestamp", true),
                fallbackDelayMs = json.optLong("fallback_delay_ms", 5_000).coerceIn(1_000, 60_000),
                sos = MobileSiaRule(
                    qualifier = sos?.optString("qualifier", "1") ?: "1",
                    code = sos?.optString("code", "121") ?: "121",
                    includeV = sos?.optBoolean("include_v", true) ?: true,
                    event = sos?.optNullableString("event") ?: "SOS_ALARM",
                ),
                test = MobileSiaRule(
                    qualifier = test?.optString("qualifier", "1") ?: "1",
                    code = test?.optString("code", "602") ?: "602",
                    includeV = test?.optBoolean("include_v", false) ?: false,
                    event = test?.optNullableString("event") ?: "CLIENT_KEEPALIVE",
                ),
                escortHeartbeat = MobileSiaRule(
                    qualifier = escortHeartbeat?.optString("qualifier", "1") ?: "1",
                    code = escortHeartbeat?.optString("code", "602") ?: "602",
                    includeV = escortHeartbeat?.optBoolean("include_v", false) ?: false,
                    event = escortHeartbeat?.optNullableString("event") ?: "CLIENT_KEEPALIVE",
                ),
                escortTimeout = MobileSiaRule(
                    qualifier = escortTimeout?.optString("qualifier", "1") ?: "1",
                    code = escortTimeout?.optString("code", "123") ?: "123",
                    includeV = escortTimeout?.optBoolean("include_v", true) ?: true,
                    event = escortTimeout?.optNullableString("event") ?: "SAFE_ESCORT_TIMEOUT",
                ),
                escortCancel = MobileSiaRule(
                    qualifier = escortCancel?.optString("qualifier", "3") ?: "3",
                    code = escortCancel?.optString("code", "401") ?: "401",
                    includeV = escortCancel?.optBoolean("include_v", false) ?: false,
                    event = escortCancel?.optNullableString("event") ?: "SAFE_ESCORT_CANCEL",
                ),
                escortHeartbeatIntervalMs = json.optLong("escort_heartbeat_interval_ms", 300_000).coerceIn(60_000, 1_800_000),
                clientName = json.optJSONObject("client")?.optNullableString("name"),
                userName = json.optJSONObject("user")?.optNullableString("display_name"),
                updatedAt = json.optNullableString("updated_at"),
            )
        }

        // Writes the same four keys that fromJson reads for each rule, so the rules survive a
        // toJson then fromJson round trip.
        private fun ruleJson(rule: MobileSiaRule): JSONObject = JSONObject()
            .put("qualifier", rule.qualifier)
            .put("code", rule.code)
            .put("include_v", rule.includeV)
            .put("event", rule.event)
    }
}
