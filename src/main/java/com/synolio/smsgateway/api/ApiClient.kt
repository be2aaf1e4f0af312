/*
 * Builds JSON requests for the SMS gateway pairing and device endpoints, sends them through one
 * shared OkHttp client and reduces each response to an ApiResult. Each public method follows the
 * same path: post or get, then execute, then a parser that returns either a value with a null
 * error or a null value with a message. Calls that describe the device start from devicePayload,
 * which reads the SIM list and the saved subscription id fresh on every call. Pairing calls send
 * no header token, while heartbeat, claim, ack and reconcile send the device token as
 * X-Device-Token. Server error codes pass through errorText to become user-facing messages.
 */
package com.synolio.smsgateway.api

import android.content.Context
import com.synolio.smsgateway.data.Prefs
import com.synolio.smsgateway.util.DeviceInfo
import java.util.concurrent.TimeUnit
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

/**
 * Wire client for the sms_gateway device API. One OkHttp instance; all
 * methods are synchronous and MUST be called off the main thread.
 */
class ApiClient(private val context: Context) {

    /**
     * A call that stalls past these limits (20 s to connect, 30 s to read or write) throws, and
     * execute turns that into a result with code 0.
     */
    private val http = OkHttpClient.Builder()
        .connectTimeout(20, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .writeTimeout(30, TimeUnit.SECONDS)
        .retryOnConnectionFailure(true)
        .build()

    private val jsonType = "application/json; charset=utf-8".toMediaType()

    /**
     * A result is ok only when the status is 2xx and the body's "ok" flag is not false; an empty,
     * non-JSON or flag-less body counts as true. For example, a 200 response with
     * {"ok":false,"error":"rate_limited"} gives ok=false, code 200 and error "rate_limited".
     */
    private fun execute(request: Request): ApiResult {
        return try {
            http.newCall(request).execute().use { resp ->
                val raw = resp.body?.string().orEmpty()
                val obj = try {
                    if (raw.isNotBlank()) JSONObject(raw) else null
                } catch (_: Throwable) { null }
                val ok = resp.isSuccessful && (obj?.optBoolean("ok", true) ?: true)
                ApiResult(
                    ok = ok,
                    code = resp.code,
                    json = obj,
                    error = obj?.optString("error")?.ifBlank { null }
                        ?: if (!resp.isSuccessful) "HTTP ${resp.code}" else null
                )
            }
        } catch (t: Throwable) {
            // Here json is null and error is always set, so the parsers return this exception text
            // instead of an errorText message.
            ApiResult(false, 0, null, t.message ?: t.javaClass.simpleName)
        }
    }

    private fun post(base: String, path: String, body: JSONObject, token: String? = null): ApiResult {
        val req = Request.Builder()
            .url(base.trimEnd('/') + path)
            .post(body.toString().toRequestBody(jsonType))
            .header("Accept", "application/json")
            .header("Content-Type", "application/json")
            .apply { if (!token.isNullOrBlank()) header("X-Device-Token", token) }
            .build()
        return execute(req)
    }

    private fun get(base: String, path: String, token: String? = null): ApiResult {
        val req = Request.Builder()
            .url(base.trimEnd('/') + path)
            .get()
            .header("Accept", "application/json")
            .apply { if (!token.isNullOrBlank()) header("X-Device-Token", token) }
            .build()
        return execute(req)
    }

    /**
     * The active SIM is the one whose subscription id matches the saved selection, otherwise the
     * first SIM. With no SIMs at all, "sim" is sent as an empty object and "sims" as an empty
     * array, and phone_masked is left out wherever it is null.
     */
    private fun devicePayload(): JSONObject {
        val sims = DeviceInfo.sims(context)
        val selectedSubscriptionId = Prefs(context).selectedSubscriptionId
        val active = sims.firstOrNull { it.subscriptionId == selectedSubscriptionId }
            ?: sims.firstOrNull()
        return JSONObject().apply {
            put("device_name", "${DeviceInfo.model()} · Personel 360")
            put("device_model", DeviceInfo.model())
            put("android_version", DeviceInfo.androidVersion())
            put("app_version", DeviceInfo.appVersion())
            put("sim", JSONObject().apply {
                active?.run {
                    put("slot", slotIndex)
                    put("carrier", carrier)
                    phoneMasked?.let { put("phone_masked", it) }
                }
            })
            put("sims", JSONArray().apply {
                for (s in sims) {
                    put(JSONObject().apply {
                        put("slot", s.slotIndex)
                        put("subscription_id", s.subscriptionId)
                        put("carrier", s.carrier)
                        s.phoneMasked?.let { put("phone_masked", it) }
                    })
                }
            })
        }
    }

    // -- pairing -------------------------------------------------------------

    fun pairQr(base: String, token: String, deviceKey: String): Pair<PairStart?, String?> {
        val body = devicePayload().apply {
            put("token", token)
            put("device_key", deviceKey)
        }
        // The QR token travels in the body, because pairing happens before any device token
        // exists.
        return parsePairStart(post(base, "/api/sms-gateway/pair/qr", body))
    }

    fun pairCode(base: String, code: String, deviceKey: String): Pair<PairStart?, String?> {
        val body = devicePayload().apply {
            put("code", code)
            put("device_key", deviceKey)
        }
        return parsePairStart(post(base, "/api/sms-gateway/pair/code", body))
    }

    /**
     * A null json (an unreachable server or an empty body) takes precedence over ok. Missing
     * fields default to status "pending", poll_after_seconds 3 and pairing_id 0.
     */
    private fun parsePairStart(r: ApiResult): Pair<PairStart?, String?> {
        val j = r.json ?: return null to (r.error ?: "Sunucuya ulaşılamadı")
        return if (!r.ok) null to errorText(j.optString("error"))
        else PairStart(
            j.optLong("pairing_id"),
            j.optString("status", "pending"),
            j.optString("tenant_name"),
            j.optString("expires_at"),
            j.optInt("poll_after_seconds", 3)
        ) to null
    }

    fun pairStatus(base: String, pairingId: Long, deviceKey: String): Pair<PairStatus?, String?> {
        val r = get(
            base,
            "/api/sms-gateway/pair/status?pairing_id=$pairingId&device_key=$deviceKey"
        )
        // The flow mirrors parsePairStart, and a blank api_base becomes null so callers can tell
        // it was not supplied.
        val j = r.json ?: return null to (r.error ?: "Sunucuya ulaşılamadı")
        if (!r.ok) return null to errorText(j.optString("error"))
        return PairStatus(
            j.optString("status"),
            j.optString("tenant_name"),
            j.optString("api_base").ifBlank { null },
            j.optLong("device_id"),
            j.optString("device_name"),
            j.optString("expires_at")
        ) to null
    }

    // -- device lifecycle ----------------------------------------------------

    /** POST heartbeat. Returns the raw payload or a human-readable error. */
    fun heartbeat(base: String, token: String): Pair<JSONObject?, String?> {
        // Battery is sent only when the level is 0 or more. The active-SIM choice from
        // devicePayload is repeated here to add a top-level sim_slot.
        val body = devicePayload().apply {
            val bat = DeviceInfo.batteryLevel(context)
            if (bat >= 0) put("battery_level", bat)
            put("connection_type", DeviceInfo.connectionType(context))
            val sims = DeviceInfo.sims(context)
            val selectedSubscriptionId = Prefs(context).selectedSubscriptionId
            val active = sims.firstOrNull { it.subscriptionId == selectedSubscriptionId }
                ?: sims.firstOrNull()
            active?.let { put("sim_slot", it.slotIndex) }
        }
        val r = post(base, "/api/sms-gateway/device/heartbeat", body, token)
        // When json is present but has no "error" field, optString yields "" and errorText reports
        // the generic unknown-error message. Without json, the transport error is mapped instead.
        return if (r.ok) r.json to null else null to errorText(r.json?.optString("error") ?: r.error)
    }

    fun claim(base: String, token: String): Pair<ClaimedMessage?, String?> {
        val r = post(base, "/api/sms-gateway/device/claim", JSONObject(), token)
        val j = r.json ?: return null to (r.error ?: "Sunucuya ulaşılamadı")
        if (!r.ok) return null to errorText(j.optString("error"))
        // A successful response with no "message" object returns null with a null error. This is
        // the only success outcome that carries no value.
        val m = j.optJSONObject("message") ?: return null to null
        // unicode is true only when the field equals 1. segments defaults to 1 and a blank
        // expires_at becomes null.
        return ClaimedMessage(
            id = m.optLong("id"),
            attemptId = m.optLong("attempt_id"),
            recipient = m.optString("recipient"),
            body = m.optString("body"),
            segments = m.optInt("segments", 1),
            unicode = m.optInt("unicode", 0) == 1,
            expiresAt = m.optString("expires_at").ifBlank { null }
        ) to null
    }

    fun ack(base: String, token: String, payload: JSONObject): Pair<Boolean, String?> {
        val r = post(base, "/api/sms-gateway/device/ack", payload, token)
        // On success the pair is (true, null). On failure the error follows the same
        // body-then-transport order as heartbeat.
        return r.ok to if (r.ok) null else errorText(r.json?.optString("error") ?: r.error)
    }

    fun reconcile(base: String, token: String, ids: List<Long>): Pair<JSONArray?, String?> {
        val body = JSONObject().apply { put("message_ids", JSONArray(ids)) }
        val r = post(base, "/api/sms-gateway/device/reconcile", body, token)
        // On failure only r.error is mapped. That holds the body's error code, "HTTP n" or
        // exception text, and the last two pass through errorText unchanged.
        return if (r.ok) r.json?.optJSONArray("messages") to null
        else null to errorText(r.error)
    }

    /**
     * Known server codes map to fixed messages, null or empty gives the generic message, and any
     * other string is returned as is.
     */
    private fun errorText(code: String?): String = when (code) {
        null, "" -> "Bilinmeyen hata."
        "pairing_unavailable" -> "Kod veya QR geçersiz, süresi dolmuş."
        "invalid_device_key" -> "Cihaz anahtarı geçersiz."
        "device_unauthorized" -> "Cihaz yetkisi kaldırılmış. Yeniden eşleştirin."
        "tenant_host_required" -> "İşyeri alan adı gerekli."
        "container_unavailable" -> "İşyeri erişilemiyor."
        "request_failed" -> "Sunucu isteği tamamlayamadı."
        "rate_limited" -> "Çok fazla deneme. 15 dakika sonra tekrar deneyin."
        else -> code
    }
}
