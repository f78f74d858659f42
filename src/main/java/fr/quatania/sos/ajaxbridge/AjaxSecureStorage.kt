/*
 * Keeps the Ajax session, the device id, the chosen space id and a short history of test alerts in
 * one EncryptedSharedPreferences file. The file is protected by an AES-256-GCM master key. Every
 * write goes through the KTX edit block, which applies asynchronously. The history is stored as a
 * JSON array string under one key and is rewritten whole on each append.
 */
package fr.quatania.sos.ajaxbridge

import android.content.Context
import android.content.SharedPreferences
import androidx.core.content.edit
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import org.json.JSONArray
import org.json.JSONObject

class AjaxSecureStorage(context: Context) {
    private val masterKey = MasterKey.Builder(context.applicationContext)
        .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
        .build()

    /**
     * Key names are encrypted deterministically with AES256-SIV so lookups by name still work, and
     * values use AES256-GCM.
     */
    private val preferences: SharedPreferences = EncryptedSharedPreferences.create(
        context.applicationContext,
        "ajax_bridge_store",
        masterKey,
        EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
        EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
    )

    var deviceId: String?
        get() = preferences.getString(KEY_DEVICE_ID, null)
        set(value) = preferences.edit { putString(KEY_DEVICE_ID, value) }

    var selectedSpaceId: String?
        get() = preferences.getString(KEY_SELECTED_SPACE_ID, null)
        set(value) = preferences.edit { putString(KEY_SELECTED_SPACE_ID, value) }

    fun saveSession(session: AjaxSession) {
        // All five values go into one edit batch and are applied together.
        preferences.edit {
            putString(KEY_EMAIL, session.email)
            putString(KEY_SESSION_TOKEN, session.sessionTokenHex)
            putString(KEY_USER_HEX_ID, session.userHexId)
            putString(KEY_DEVICE_ID, session.deviceId)
            putString(KEY_APP_LABEL, session.appLabel)
        }
    }

    fun loadSession(): AjaxSession? {
        // Any of the four required entries being missing gives null; only the app label has a
        // fallback.
        val email = preferences.getString(KEY_EMAIL, null) ?: return null
        val token = preferences.getString(KEY_SESSION_TOKEN, null) ?: return null
        val userId = preferences.getString(KEY_USER_HEX_ID, null) ?: return null
        val deviceId = preferences.getString(KEY_DEVICE_ID, null) ?: return null
        return AjaxSession(
            email = email,
            sessionTokenHex = token,
            userHexId = userId,
            deviceId = deviceId,
            appLabel = preferences.getString(KEY_APP_LABEL, "Ajax") ?: "Ajax"
        )
    }

    fun clearSession() {
        // The device id, selected space and history are left in place. Because the email is
        // removed, loadSession returns null afterwards.
        preferences.edit {
            remove(KEY_EMAIL)
            remove(KEY_SESSION_TOKEN)
            remove(KEY_USER_HEX_ID)
            remove(KEY_APP_LABEL)
        }
    }

    fun appendHistory(item: AjaxTestHistoryItem) {
        // The new item goes first, and take(20) drops the oldest; with 20 entries stored, the 20th
        // old entry is discarded.
        val next = buildList {
            add(item)
            addAll(loadHistory())
        }.take(20)
        saveHistory(next)
    }

    fun loadHistory(): List<AjaxTestHistoryItem> {
        // A missing key or unparseable JSON yields an empty list.
        val array = runCatching { JSONArray(preferences.getString(KEY_HISTORY, "[]") ?: "[]") }
            .getOrElse { JSONArray() }
        return buildList {
            for (index in 0 until array.length()) {
                // Entries that are not JSON objects are skipped. Missing fields fall back to the
                // opt defaults of 0, empty string or false.
                val json = array.optJSONObject(index) ?: continue
                add(
                    AjaxTestHistoryItem(
                        at = json.optLong("at"),
                        source = json.optString("source"),
                        spaceId = json.optString("spaceId"),
                        spaceName = json.optString("spaceName"),
                        withLocation = json.optBoolean("withLocation"),
                        status = runCatching { AjaxPanicStatus.valueOf(json.optString("status")) }
                            .getOrDefault(AjaxPanicStatus.ERROR),
                        detail = json.optString("detail")
                    )
                )
            }
        }
    }

    private fun saveHistory(items: List<AjaxTestHistoryItem>) {
        val array = JSONArray()
        items.forEach { item ->
            array.put(
                JSONObject()
                    .put("at", item.at)
                    .put("source", item.source)
                    .put("spaceId", item.spaceId)
                    .put("spaceName", item.spaceName)
                    .put("withLocation", item.withLocation)
                    .put("status", item.status.name)
                    .put("detail", item.detail)
            )
        }
        preferences.edit { putString(KEY_HISTORY, array.toString()) }
    }

    /**
     * Renaming any of these keys leaves previously stored values unreachable.
     */
    companion object {
        private const val KEY_EMAIL = "email"
        private const val KEY_SESSION_TOKEN = "session_token"
        private const val KEY_USER_HEX_ID = "user_hex_id"
        private const val KEY_DEVICE_ID = "device_id"
        private const val KEY_APP_LABEL = "app_label"
        private const val KEY_SELECTED_SPACE_ID = "selected_space_id"
        private const val KEY_HISTORY = "history"
    }
}
