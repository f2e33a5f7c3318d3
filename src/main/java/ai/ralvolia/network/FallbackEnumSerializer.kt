package ai.ralvolia.network

import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

/**
 * Decodes a string enum, mapping any value that matches no entry's [rawValue] to the
 * caller-supplied [fallback] instead of throwing. Encodes back to [rawValue].
 */
open class FallbackEnumSerializer<E : Enum<E>>(
    serialName: String,
    private val entries: List<E>,
    private val rawValue: (E) -> String,
    private val fallback: E,
) : KSerializer<E> {
    override val descriptor: SerialDescriptor =
        PrimitiveSerialDescriptor(serialName, PrimitiveKind.STRING)

    /**
     * The first entry whose raw value equals the input wins, so a duplicate raw value resolves to
     * the earlier entry. Matching is exact and case-sensitive, so "Open" misses "open" and yields
     * the fallback.
     */
    fun fromRaw(raw: String): E = entries.firstOrNull { rawValue(it) == raw } ?: fallback

    override fun deserialize(decoder: Decoder): E = fromRaw(decoder.decodeString())

    override fun serialize(encoder: Encoder, value: E) {
        // An unknown input is not kept: after decoding it is the fallback, which encodes as the
        // fallback's own raw value.
        encoder.encodeString(rawValue(value))
    }
}
