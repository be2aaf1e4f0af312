/*
 * Stand-in for the SMS gateway back end, which can't be had here: a small HTTP server on
 * 127.0.0.1 serving the seven routes that ApiClient calls, from in-memory state. It issues
 * pairing codes and QR texts, checks code, token and device key, answers the pairing status
 * (pending until approve or reject is called here, expired after its time), authorises device
 * calls by X-Device-Token, hands out queued messages one claim at a time, records acks, answers
 * reconcile from them and names a minimum app version in the heartbeat reply.
 */
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.time.Instant
import org.json.JSONArray
import org.json.JSONObject

class StubBackend(var minAppVersion: String = "1.0.0", private val pairingTtlMs: Long = 600_000) : AutoCloseable {
    private class Pairing(val id: Long, val tenant: String, val deviceKey: String, val deviceName: String, val expiresAt: Long) {
        var status = "pending"
    }

    private class Message(val id: Long, val recipient: String, val body: String, var deviceKey: String? = null, var status: String = "queued")

    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    private val codes = mutableMapOf<String, String>()
    private val tokens = mutableMapOf<String, String>()
    private val pairings = mutableMapOf<Long, Pairing>()
    private val messages = mutableListOf<Message>()
    private var nextId = 1L

    /** Acks recorded, in arrival order. */
    val acks = mutableListOf<JSONObject>()

    /** While true, every ack is refused as the back end would when it cannot finish a request. */
    @Volatile var failAcks = false

    val base: String get() = "http://127.0.0.1:${server.address.port}"

    init {
        server.createContext("/api/sms-gateway/") { exchange -> synchronized(this) { handle(exchange) } }
        server.start()
    }

    @Synchronized fun issueCode(tenant: String): String = "%06d".format(100_000 + nextId++).also { codes[it] = tenant }

    /** The QR text: the plainest form that carries the base address and a one-time token. */
    @Synchronized fun issueQr(tenant: String): String {
        val token = "qr${nextId++}"
        tokens[token] = tenant
        return JSONObject().put("base", base).put("token", token).toString()
    }

    @Synchronized fun approve(pairingId: Long) { pairings.getValue(pairingId).status = "approved" }

    @Synchronized fun reject(pairingId: Long) { pairings.getValue(pairingId).status = "rejected" }

    @Synchronized fun lastPairingId(): Long = pairings.keys.max()

    @Synchronized fun queueMessage(recipient: String, body: String): Long = nextId++.also { messages += Message(it, recipient, body) }

    override fun close() = server.stop(0)

    private fun handle(exchange: HttpExchange) {
        val path = exchange.requestURI.path.removePrefix("/api/sms-gateway")
        val body = exchange.requestBody.readBytes().decodeToString().ifBlank { "{}" }.let(::JSONObject)
        val (code, reply) = when {
            path == "/pair/code" -> startPairing(codes.remove(body.optString("code")), body)
            path == "/pair/qr" -> startPairing(tokens.remove(body.optString("token")), body)
            path == "/pair/status" -> status(query(exchange))
            path.startsWith("/device/") -> {
                val key = exchange.requestHeaders.getFirst("X-Device-Token")
                if (pairings.values.none { it.deviceKey == key && it.status == "approved" }) error(401, "device_unauthorized")
                else device(path.removePrefix("/device/"), key!!, body)
            }
            else -> error(404, "not_found")
        }
        val bytes = reply.toString().toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(code, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    private fun startPairing(tenant: String?, body: JSONObject): Pair<Int, JSONObject> {
        tenant ?: return error(404, "pairing_unavailable")
        val key = body.optString("device_key")
        if (!key.matches(Regex("[a-f0-9]{64}"))) return error(422, "invalid_device_key")
        val pairing = Pairing(nextId++, tenant, key, body.optString("device_name"), System.currentTimeMillis() + pairingTtlMs)
        pairings[pairing.id] = pairing
        return 200 to JSONObject().put("ok", true).put("pairing_id", pairing.id).put("status", pairing.status)
            .put("tenant_name", tenant).put("expires_at", Instant.ofEpochMilli(pairing.expiresAt).toString()).put("poll_after_seconds", 1)
    }

    private fun status(query: Map<String, String>): Pair<Int, JSONObject> {
        val pairing = pairings[query["pairing_id"]?.toLongOrNull()]
        if (pairing == null || pairing.deviceKey != query["device_key"]) return error(404, "pairing_unavailable")
        if (pairing.status == "pending" && System.currentTimeMillis() > pairing.expiresAt) pairing.status = "expired"
        val reply = JSONObject().put("ok", true).put("status", pairing.status).put("tenant_name", pairing.tenant)
            .put("expires_at", Instant.ofEpochMilli(pairing.expiresAt).toString())
        if (pairing.status == "approved") reply.put("api_base", base).put("device_id", pairing.id).put("device_name", pairing.deviceName)
        return 200 to reply
    }

    private fun device(action: String, key: String, body: JSONObject): Pair<Int, JSONObject> = when (action) {
        "heartbeat" -> 200 to JSONObject().put("ok", true).put("min_app_version", minAppVersion)
        "claim" -> {
            val message = messages.firstOrNull { it.status == "queued" }?.apply { deviceKey = key; status = "claimed" }
            200 to JSONObject().put("ok", true).put("message", message?.let {
                JSONObject().put("id", it.id).put("attempt_id", it.id * 10).put("recipient", it.recipient).put("body", it.body)
                    .put("segments", 1).put("unicode", 0)
            } ?: JSONObject.NULL)
        }
        "ack" -> {
            val message = messages.firstOrNull { it.id == body.optLong("message_id") && it.deviceKey == key }
            when {
                failAcks -> error(503, "request_failed")
                message == null -> error(404, "message_not_found")
                else -> {
                    message.status = body.optString("status")
                    acks += body
                    200 to JSONObject().put("ok", true)
                }
            }
        }
        "reconcile" -> {
            val ids = body.optJSONArray("message_ids") ?: JSONArray()
            val known = messages.filter { m -> m.deviceKey == key && (0 until ids.length()).any { ids.getLong(it) == m.id } }
            200 to JSONObject().put("ok", true).put("messages", JSONArray(known.map { JSONObject().put("id", it.id).put("status", it.status) }))
        }
        else -> error(404, "not_found")
    }

    private fun query(exchange: HttpExchange): Map<String, String> =
        exchange.requestURI.rawQuery.orEmpty().split('&').filter { '=' in it }
            .associate { it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), "UTF-8") }

    private fun error(code: Int, error: String) = code to JSONObject().put("ok", false).put("error", error)
}
