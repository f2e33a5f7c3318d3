package ai.ralvolia.network

import kotlinx.serialization.DeserializationStrategy
import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlin.math.floor

/** The shared [Json] configuration for the API: unknown keys are ignored, nulls are left out on
 * encode, and default values are encoded. */
val apiJson: Json = Json {
    // A field the server adds later is skipped instead of failing the decode.
    ignoreUnknownKeys = true
    // A null property is left out of the output rather than written as null.
    explicitNulls = false
    encodeDefaults = true
}

// Lenient scalar reads off a decoded object: these return null rather than throwing when the field
// is absent or has another shape.

/** The string at [key], or null if it isn't one. */
fun JsonObject.lenientString(key: String): String? =
    (this[key] as? JsonPrimitive)?.takeIf { it.isString }?.content

/** The boolean at [key] — only from a JSON bool, not a string — or null. */
fun JsonObject.lenientBool(key: String): Boolean? =
    (this[key] as? JsonPrimitive)?.takeIf { !it.isString }?.booleanOrNull

/** The integer at [key] (from a JSON number), or null if absent, fractional, or outside Int range. */
fun JsonObject.lenientInt(key: String): Int? = (this[key] as? JsonPrimitive)?.integerValue()?.let {
    // An out-of-range value reads as null rather than wrapping: 3000000000 exceeds Int.MAX_VALUE,
    // so it yields null.
    if (it in Int.MIN_VALUE.toLong()..Int.MAX_VALUE.toLong()) it.toInt() else null
}

/** The 64-bit integer at [key], with no Int narrowing, or null. */
fun JsonObject.lenientLong(key: String): Long? = (this[key] as? JsonPrimitive)?.integerValue()

/** A JSON number as a [Long], or null: parsed as a long first, so a large value keeps every digit,
 * falling back through a double for a whole-valued float. A JSON `null`, a string, or a fraction
 * reads as null. */
private fun JsonPrimitive.integerValue(): Long? {
    if (isString || this is JsonNull) return null
    // Parsing as a long first keeps exact digits: 9007199254740993 through a double would come
    // back as 9007199254740992.
    content.toLongOrNull()?.let { return it }
    val d = content.toDoubleOrNull() ?: return null
    // Whole floats convert, so 5.0 reads as 5 and 1e3 as 1000; 2.5, NaN and infinity read as null.
    return if (d.isFinite() && d == floor(d) && d >= Long.MIN_VALUE.toDouble() && d <= Long.MAX_VALUE.toDouble()) {
        d.toLong()
    } else {
        null
    }
}

// Presence-and-shape decoding of envelope fields, for hand-written decoders.

/**
 * Decode the element at [key] to [T], or null when the key is absent, null-valued, or doesn't match
 * [T]'s shape.
 */
fun <T> JsonObject.lenientDecode(
    key: String,
    json: Json,
    deserializer: DeserializationStrategy<out T>,
): T? {
    val element = this[key] ?: return null
    if (element is JsonNull) return null
    return try {
        json.decodeFromJsonElement(deserializer, element)
    } catch (_: IllegalArgumentException) {
        null
    }
}

/**
 * Decode the element at [key] to [T], or null when the key is absent or null-valued. A
 * shape-mismatched value still throws, so a corrupt payload is not mistaken for a legitimate `null`.
 */
fun <T> JsonObject.optionalDecode(
    key: String,
    json: Json,
    deserializer: DeserializationStrategy<out T>,
): T? {
    val element = this[key] ?: return null
    if (element is JsonNull) return null
    return json.decodeFromJsonElement(deserializer, element)
}

/**
 * Decode the element at [key], throwing if it is missing or does not match [T]'s shape. For an
 * envelope field whose absence means a corrupt payload.
 */
fun <T> JsonObject.requiredDecode(
    key: String,
    json: Json,
    deserializer: DeserializationStrategy<out T>,
): T {
    // Only absence is rejected; an explicit JSON null goes to the deserializer, which decides
    // whether it is accepted.
    val element = this[key] ?: throw SerializationException("Missing required key '$key'")
    return json.decodeFromJsonElement(deserializer, element)
}

/**
 * A recursively key-sorted copy — object keys in ascending string order at every depth — so the JSON
 * it produces does not depend on insertion order.
 */
fun JsonElement.sortedKeys(): JsonElement = when (this) {
    is JsonObject -> JsonObject(entries.sortedBy { it.key }.associate { it.key to it.value.sortedKeys() })
    is JsonArray -> JsonArray(map { it.sortedKeys() })
    else -> this
}
