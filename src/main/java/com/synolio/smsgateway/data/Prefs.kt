/*
 * Persists the gateway's pairing state, settings, counters, a short local log and a queue of
 * pending acknowledgements, mostly in one private SharedPreferences file. The device key is the
 * exception: it lives in SecureStore and is created on first read by deviceKey(). Because paired
 * calls deviceKey(), reading paired can also create that key. Lists are stored as JSON array
 * strings. Callers read the queue with pendingAcks, change the items and write the full list back
 * with saveAcks. clearPairing drops the key, so a later read makes a fresh one.
 */
package com.synolio.smsgateway.data

import android.content.Context
import android.content.SharedPreferences
import com.synolio.smsgateway.security.SecureStore
import java.security.SecureRandom
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

class Prefs(context: Context) {
    private val app = context.applicationContext
    private val prefs: SharedPreferences = app.getSharedPreferences("personel360_sms_gateway", Context.MODE_PRIVATE)
    private val secure = SecureStore(app)

    /**
     * True only when the flag is set and both the device key and apiBase are non-empty; reading it
     * goes through deviceKey(), which stores a new key if none exists.
     */
    var paired: Boolean
        get() = prefs.getBoolean(KEY_PAIRED, false) && deviceKey().isNotEmpty() && apiBase.isNotEmpty()
        set(value) = prefs.edit().putBoolean(KEY_PAIRED, value).apply()

    var apiBase: String
        get() = prefs.getString(KEY_API_BASE, "") ?: ""
        set(value) = prefs.edit().putString(KEY_API_BASE, value.trimEnd('/')).apply()

    var tenantName: String
        get() = prefs.getString(KEY_TENANT, "") ?: ""
        set(value) = prefs.edit().putString(KEY_TENANT, value).apply()

    var deviceId: Long
        get() = prefs.getLong(KEY_DEVICE_ID, 0)
        set(value) = prefs.edit().putLong(KEY_DEVICE_ID, value).apply()

    var deviceName: String
        get() = prefs.getString(KEY_DEVICE_NAME, "") ?: ""
        set(value) = prefs.edit().putString(KEY_DEVICE_NAME, value).apply()

    var pairingId: Long
        get() = prefs.getLong(KEY_PAIRING_ID, 0)
        set(value) = prefs.edit().putLong(KEY_PAIRING_ID, value).apply()

    var selectedSubscriptionId: Int
        get() = prefs.getInt(KEY_SUBSCRIPTION, -1)
        set(value) = prefs.edit().putInt(KEY_SUBSCRIPTION, value).apply()

    var themeMode: Int
        get() = prefs.getInt(KEY_THEME, THEME_SYSTEM)
        set(value) = prefs.edit().putInt(KEY_THEME, value).apply()

    var lastHeartbeat: Long
        get() = prefs.getLong(KEY_LAST_HEARTBEAT, 0)
        set(value) = prefs.edit().putLong(KEY_LAST_HEARTBEAT, value).apply()

    var lastStatus: String
        get() = prefs.getString(KEY_LAST_STATUS, "") ?: ""
        set(value) = prefs.edit().putString(KEY_LAST_STATUS, value).apply()

    var sentCount: Int
        get() = prefs.getInt(KEY_SENT_COUNT, 0)
        set(value) = prefs.edit().putInt(KEY_SENT_COUNT, value).apply()

    var failedCount: Int
        get() = prefs.getInt(KEY_FAILED_COUNT, 0)
        set(value) = prefs.edit().putInt(KEY_FAILED_COUNT, value).apply()

    var serverMinVersion: String
        get() = prefs.getString(KEY_MIN_VERSION, "") ?: ""
        set(value) = prefs.edit().putString(KEY_MIN_VERSION, value).apply()

    // Returns the stored 64-char hex device key, generating and storing a new one if missing or malformed.
    fun deviceKey(): String {
        // A stored value is reused only if it is exactly 64 lowercase hex characters; anything
        // else is replaced.
        secure.get(KEY_DEVICE_KEY)?.let { if (it.matches(Regex("^[a-f0-9]{64}$"))) return it }
        val bytes = ByteArray(32)
        SecureRandom().nextBytes(bytes)
        // Each byte becomes two lowercase hex digits, with negative bytes printed unsigned (-1
        // gives "ff"), so 32 bytes give the 64 characters the check above expects.
        val generated = bytes.joinToString("") { "%02x".format(it) }
        secure.put(KEY_DEVICE_KEY, generated)
        return generated
    }

    /**
     * Removes the device key, the pairing fields, the counters and the last heartbeat;
     * subscription, theme, last status, logs, the ack queue and the minimum version are kept.
     */
    fun clearPairing() {
        secure.remove(KEY_DEVICE_KEY)
        prefs.edit()
            .remove(KEY_PAIRED)
            .remove(KEY_API_BASE)
            .remove(KEY_TENANT)
            .remove(KEY_DEVICE_ID)
            .remove(KEY_DEVICE_NAME)
            .remove(KEY_PAIRING_ID)
            .remove(KEY_LAST_HEARTBEAT)
            .remove(KEY_SENT_COUNT)
            .remove(KEY_FAILED_COUNT)
            .apply()
    }

    /**
     * Prepends a "HH:mm:ss · message" line and keeps the 40 newest, so a 41st entry pushes out the
     * oldest.
     */
    fun appendLog(message: String) {
        val next = logs().toMutableList().apply {
            add(0, SimpleDateFormat("HH:mm:ss", Locale.getDefault()).format(Date()) + " · " + message)
        }.take(40)
        val json = JSONArray()
        next.forEach { json.put(it) }
        prefs.edit().putString(KEY_LOGS, json.toString()).apply()
    }

    fun logs(): List<String> {
        val value = prefs.getString(KEY_LOGS, "[]") ?: "[]"
        // Stored text that is not a JSON array of strings gives an empty list.
        return runCatching {
            val array = JSONArray(value)
            List(array.length()) { array.getString(it) }
        }.getOrDefault(emptyList())
    }

    /**
     * Appends a new item with a random id, zero attempts and nextAt 0; if the stored queue cannot
     * be parsed, it starts over from an empty array.
     */
    fun enqueueAck(payloadJson: String) {
        val existing = runCatching { JSONArray(prefs.getString(KEY_ACK_QUEUE, "[]")) }.getOrDefault(JSONArray())
        val next = JSONArray()
        for (i in 0 until existing.length()) next.put(existing.getJSONObject(i))
        next.put(JSONObject().apply {
            put("id", UUID.randomUUID().toString())
            put("payload", payloadJson)
            put("attempts", 0)
            put("nextAt", 0L)
        })
        prefs.edit().putString(KEY_ACK_QUEUE, next.toString()).apply()
    }

    fun pendingAcks(): List<AckItem> {
        val array = runCatching { JSONArray(prefs.getString(KEY_ACK_QUEUE, "[]")) }.getOrDefault(JSONArray())
        return buildList {
            for (i in 0 until array.length()) {
                // Each entry is parsed on its own, so a missing id or payload drops only that
                // entry; missing attempts or nextAt read as 0.
                runCatching {
                    val item = array.getJSONObject(i)
                    add(AckItem(item.getString("id"), item.getString("payload"), item.optInt("attempts", 0), item.optLong("nextAt", 0)))
                }
            }
        }
    }

    /**
     * Replaces the whole stored queue with items, so any item left out of the list is removed.
     */
    fun saveAcks(items: List<AckItem>) {
        val array = JSONArray()
        items.forEach { item ->
            array.put(JSONObject().apply {
                put("id", item.id)
                put("payload", item.payload)
                put("attempts", item.attempts)
                put("nextAt", item.nextAt)
            })
        }
        prefs.edit().putString(KEY_ACK_QUEUE, array.toString()).apply()
    }

    data class AckItem(val id: String, val payload: String, val attempts: Int, val nextAt: Long)

    companion object {
        /**
         * Values stored in themeMode; THEME_SYSTEM is returned when nothing is stored.
         */
        const val THEME_SYSTEM = 0
        const val THEME_LIGHT = 1
        const val THEME_DARK = 2

        private const val KEY_PAIRED = "paired"
        private const val KEY_API_BASE = "api_base"
        private const val KEY_DEVICE_KEY = "device_key"
        private const val KEY_TENANT = "tenant_name"
        private const val KEY_DEVICE_ID = "device_id"
        private const val KEY_DEVICE_NAME = "device_name"
        private const val KEY_PAIRING_ID = "pairing_id"
        private const val KEY_SUBSCRIPTION = "subscription_id"
        private const val KEY_LAST_HEARTBEAT = "last_heartbeat"
        private const val KEY_LAST_STATUS = "last_status"
        private const val KEY_SENT_COUNT = "sent_count"
        private const val KEY_FAILED_COUNT = "failed_count"
        private const val KEY_LOGS = "local_logs"
        private const val KEY_THEME = "theme_mode"
        private const val KEY_ACK_QUEUE = "ack_queue"
        private const val KEY_MIN_VERSION = "server_min_version"
    }
}
