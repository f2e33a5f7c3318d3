package ai.ralvolia.network

import kotlinx.serialization.SerializationStrategy
import kotlinx.serialization.json.Json

/**
 * A request body: a value together with the serializer that encodes it to JSON.
 */
class JsonBody<T> @PublishedApi internal constructor(val value: T, serializer: SerializationStrategy<in T>) {
    // Narrowed from the contravariant parameter; encoding only ever passes a [T].
    @Suppress("UNCHECKED_CAST")
    val serializer: SerializationStrategy<T> = serializer as SerializationStrategy<T>

    /** The UTF-8 JSON body. */
    fun encode(json: Json): ByteArray =
        json.encodeToString(serializer, value).toByteArray(Charsets.UTF_8)
}
