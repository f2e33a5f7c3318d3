/*
 * Adapts kotlinx serialization to hand-written codecs that work on a JSON tree. On decode, the
 * base class checks that the format is JSON, reads one element, requires it to be an object and
 * passes it to a subclass's read. On encode, it emits the tree from write. Both directions pass
 * the active Json instance to the subclass.
 */
package ai.ralvolia.network

import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerializationException
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.descriptors.buildClassSerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonDecoder
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonEncoder
import kotlinx.serialization.json.JsonObject

/**
 * Hand-written serializer for JSON objects. [descriptor] exists only to satisfy [KSerializer];
 * (de)serialisation goes through [read] and [write].
 */
abstract class JsonObjectSerializer<T>(serialName: String) : KSerializer<T> {
    /**
     * The descriptor carries only the name used in error messages.
     */
    override val descriptor: SerialDescriptor = buildClassSerialDescriptor(serialName)

    override fun deserialize(decoder: Decoder): T {
        val json = decoder as? JsonDecoder
            ?: throw SerializationException("${descriptor.serialName} can only be read from JSON")
        // An array, primitive or JSON null here throws instead of reaching read.
        val obj = json.decodeJsonElement() as? JsonObject
            ?: throw SerializationException("${descriptor.serialName}: expected a JSON object")
        // Passing json.json lets read decode nested fields with the caller's configuration, such
        // as apiJson.
        return read(obj, json.json)
    }

    override fun serialize(encoder: Encoder, value: T) {
        val json = encoder as? JsonEncoder
            ?: throw SerializationException("${descriptor.serialName} can only be written as JSON")
        json.encodeJsonElement(write(value, json.json))
    }

    /**
     * Only ever receives a JSON object, never null or another shape.
     */
    abstract fun read(obj: JsonObject, json: Json): T

    /** The JSON tree to emit for [value]; decode-only unless overridden. */
    open fun write(value: T, json: Json): JsonObject =
        throw SerializationException("${descriptor.serialName} is decode-only")
}
