// Stand-in for the app's HTTP backend: requests, replies, routing, the error shape and JSON
// helpers (kotlinx.serialization's JsonObject; nulls are left out, as the app's ApiJson writes).
package ai.ralvolia.stubs.backend

import com.sun.net.httpserver.HttpExchange
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.longOrNull
import java.io.ByteArrayOutputStream
import java.net.URLDecoder

/** An error reply: `{"error": {"code", "message", "retryAfter"?}}` with [status]. */
class ApiFailure(val status: Int, val code: String, message: String, private val retryAfter: Long? = null) : Exception(message) {
    fun reply(): Reply {
        val reply = Reply.json(obj("error" to obj("code" to code, "message" to message, "retryAfter" to retryAfter)), status)
        retryAfter?.let { reply.headers["Retry-After"] = it.toString() }
        return reply
    }
}

fun fail(status: Int, code: String, message: String = code.replace('_', ' ')): Nothing = throw ApiFailure(status, code, message)
fun badRequest(message: String): Nothing = fail(400, "invalid_request", message)
fun notFound(what: String = "resource"): Nothing = fail(404, "not_found", "$what not found")

class Reply(val status: Int, val body: ByteArray, val contentType: String?) {
    val headers = linkedMapOf<String, String>()

    fun send(exchange: HttpExchange) {
        contentType?.let { exchange.responseHeaders.set("Content-Type", it) }
        headers.forEach { (k, v) -> exchange.responseHeaders.set(k, v) }
        val head = exchange.requestMethod == "HEAD"
        exchange.sendResponseHeaders(status, if (body.isEmpty() || head) -1 else body.size.toLong())
        if (body.isNotEmpty() && !head) exchange.responseBody.write(body)
    }

    companion object {
        fun json(value: JsonElement, status: Int = 200) =
            Reply(status, value.toString().toByteArray(), "application/json; charset=utf-8")

        /** Bytes with Range support (single range), as media players ask for. */
        fun bytes(data: ByteArray, contentType: String, range: String?): Reply {
            val match = range?.let { Regex("bytes=(\\d*)-(\\d*)").matchEntire(it.trim()) }
            if (match == null) return Reply(200, data, contentType).also { it.headers["Accept-Ranges"] = "bytes" }
            val (a, b) = match.destructured
            val start = if (a.isEmpty()) (data.size - (b.toLongOrNull() ?: 0)).coerceAtLeast(0) else a.toLong()
            val end = if (a.isEmpty() || b.isEmpty()) data.size - 1L else minOf(b.toLong(), data.size - 1L)
            if (start >= data.size || start > end) {
                return Reply(416, ByteArray(0), null).also { it.headers["Content-Range"] = "bytes */${data.size}" }
            }
            return Reply(206, data.copyOfRange(start.toInt(), end.toInt() + 1), contentType).also {
                it.headers["Accept-Ranges"] = "bytes"
                it.headers["Content-Range"] = "bytes $start-$end/${data.size}"
            }
        }
    }
}

class Call(val exchange: HttpExchange, val segments: List<String>) {
    val method: String = exchange.requestMethod
    val params = mutableMapOf<String, String>()
    lateinit var account: Account
    lateinit var token: String

    val query: Map<String, String> = exchange.requestURI.rawQuery.orEmpty().split('&').filter { it.isNotEmpty() }
        .associate {
            val k = it.substringBefore('=')
            val v = it.substringAfter('=', "")
            URLDecoder.decode(k, Charsets.UTF_8) to URLDecoder.decode(v, Charsets.UTF_8)
        }

    val body: ByteArray by lazy { exchange.requestBody.readBytes() }

    fun header(name: String): String? = exchange.requestHeaders.getFirst(name)
    fun param(name: String): String = params.getValue(name)

    /** The JSON object body (400 when it is missing or not an object). */
    fun json(): JsonObject = try {
        Json.parseToJsonElement(body.decodeToString()).jsonObject
    } catch (e: Exception) {
        badRequest("a JSON object body is required")
    }

    fun isMultipart(): Boolean = header("Content-Type")?.startsWith("multipart/form-data") == true

    /** The parts of a multipart/form-data body, by field name. */
    fun parts(): Map<String, Part> {
        val type = header("Content-Type").orEmpty()
        val boundary = Regex("boundary=\"?([^\";]+)\"?").find(type)?.groupValues?.get(1) ?: badRequest("multipart body without boundary")
        val delimiter = "--$boundary".toByteArray()
        val parts = linkedMapOf<String, Part>()
        var at = indexOf(body, delimiter, 0)
        while (at >= 0) {
            var start = at + delimiter.size
            if (start + 1 < body.size && body[start] == '-'.code.toByte() && body[start + 1] == '-'.code.toByte()) break
            start += 2 // CRLF
            val next = indexOf(body, delimiter, start)
            if (next < 0) break
            val headerEnd = indexOf(body, "\r\n\r\n".toByteArray(), start)
            if (headerEnd < 0 || headerEnd > next) badRequest("malformed multipart part")
            val headers = body.copyOfRange(start, headerEnd).decodeToString().split("\r\n")
            val disposition = headers.firstOrNull { it.lowercase().startsWith("content-disposition") }.orEmpty()
            val name = Regex("name=\"([^\"]*)\"").find(disposition)?.groupValues?.get(1).orEmpty()
            val filename = Regex("filename=\"([^\"]*)\"").find(disposition)?.groupValues?.get(1)
            val partType = headers.firstOrNull { it.lowercase().startsWith("content-type") }?.substringAfter(':')?.trim()
            parts[name] = Part(filename, partType, body.copyOfRange(headerEnd + 4, next - 2))
            at = next
        }
        return parts
    }

    private fun indexOf(data: ByteArray, needle: ByteArray, from: Int): Int {
        outer@ for (i in from..data.size - needle.size) {
            for (j in needle.indices) if (data[i + j] != needle[j]) continue@outer
            return i
        }
        return -1
    }
}

class Part(val filename: String?, val contentType: String?, val data: ByteArray)

class Route(val method: String, val pattern: List<String>, val auth: Boolean, val handler: (Call) -> Any?)

class Routes {
    private val routes = mutableListOf<Route>()

    fun get(path: String, auth: Boolean = true, handler: (Call) -> Any?) = add("GET", path, auth, handler)
    fun post(path: String, auth: Boolean = true, handler: (Call) -> Any?) = add("POST", path, auth, handler)
    fun put(path: String, handler: (Call) -> Any?) = add("PUT", path, true, handler)
    fun patch(path: String, handler: (Call) -> Any?) = add("PATCH", path, true, handler)
    fun delete(path: String, handler: (Call) -> Any?) = add("DELETE", path, true, handler)

    private fun add(method: String, path: String, auth: Boolean, handler: (Call) -> Any?) {
        routes += Route(method, path.split('/').filter { it.isNotEmpty() }, auth, handler)
    }

    private fun matches(route: Route, segments: List<String>): Boolean =
        route.pattern.size == segments.size &&
            route.pattern.indices.all { route.pattern[it].startsWith("{") || route.pattern[it] == segments[it] }

    // Fixed segments win over {params} (e.g. /recordings/settings over /recordings/{id}).
    fun dispatch(call: Call): Reply {
        val candidates = routes.filter { matches(it, call.segments) }
        if (candidates.isEmpty()) notFound("route")
        val route = candidates.filter { it.method == call.method }
            .maxByOrNull { r -> r.pattern.count { !it.startsWith("{") } }
            ?: fail(405, "method_not_allowed", "${call.method} not allowed here")
        route.pattern.forEachIndexed { i, p -> if (p.startsWith("{")) call.params[p.trim('{', '}')] = call.segments[i] }
        if (route.auth) {
            val token = call.header("Authorization")?.removePrefix("Bearer ")?.trim().orEmpty()
            val session = BackendStandIn.state.tokens[token] ?: fail(401, "unauthorized", "sign in again")
            call.token = token
            call.account = session.account
        }
        return BackendStandIn.reply(route.handler(call))
    }
}

// ---- JSON ----

/** A JSON object from pairs; null values are left out. */
fun obj(vararg pairs: Pair<String, Any?>): JsonObject =
    JsonObject(pairs.filter { it.second != null }.associate { it.first to it.second.toJson() })

fun Any?.toJson(): JsonElement = when (this) {
    null -> JsonNull
    is JsonElement -> this
    is String -> JsonPrimitive(this)
    is Number -> JsonPrimitive(this)
    is Boolean -> JsonPrimitive(this)
    is Map<*, *> -> JsonObject(entries.filter { it.value != null }.associate { it.key.toString() to it.value.toJson() })
    is Iterable<*> -> JsonArray(map { it.toJson() })
    else -> JsonPrimitive(toString())
}

private fun JsonObject.primitive(key: String): JsonPrimitive? = this[key] as? JsonPrimitive
fun JsonObject.str(key: String): String? = primitive(key)?.takeIf { it !is JsonNull }?.contentOrNull
fun JsonObject.long(key: String): Long? = primitive(key)?.let { it.longOrNull ?: it.doubleOrNull?.toLong() }
fun JsonObject.int(key: String): Int? = long(key)?.toInt()
fun JsonObject.bool(key: String): Boolean? = primitive(key)?.booleanOrNull
fun JsonObject.objects(key: String): List<JsonObject> = (this[key] as? JsonArray)?.mapNotNull { it as? JsonObject }.orEmpty()
fun JsonObject.strings(key: String): List<String>? = (this[key] as? JsonArray)?.mapNotNull { (it as? JsonPrimitive)?.contentOrNull }
fun JsonObject.required(key: String): String = str(key)?.takeIf { it.isNotBlank() } ?: badRequest("$key is required")

/** A PCM WAV of silence (8 kHz, 8-bit mono) lasting [seconds], capped at ten minutes. */
fun silentWav(seconds: Double): ByteArray {
    val samples = (seconds.coerceIn(0.0, 600.0) * 8000).toInt()
    val out = ByteArrayOutputStream()
    fun int(v: Int) = out.write(byteArrayOf(v.toByte(), (v shr 8).toByte(), (v shr 16).toByte(), (v shr 24).toByte()))
    fun short(v: Int) = out.write(byteArrayOf(v.toByte(), (v shr 8).toByte()))
    out.write("RIFF".toByteArray()); int(36 + samples); out.write("WAVEfmt ".toByteArray())
    int(16); short(1); short(1); int(8000); int(8000); short(1); short(8)
    out.write("data".toByteArray()); int(samples)
    out.write(ByteArray(samples) { 0x80.toByte() })
    return out.toByteArray()
}
