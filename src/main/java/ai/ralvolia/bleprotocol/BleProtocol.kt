package ai.ralvolia.bleprotocol

import java.nio.charset.CharacterCodingException
import java.text.Collator
import java.util.Locale

import kotlinx.serialization.json.Json

/** JSON settings for the wire contracts: unknown keys are ignored, null optionals are omitted. */
val BleJson = Json {
    ignoreUnknownKeys = true
    // Null optionals are left out when encoding, and missing nullable keys decode as null.
    explicitNulls = false
}

/** Device-name comparator: collation in the default locale at secondary strength, so case is ignored. */
fun nameOrder(): Comparator<String> = Collator.getInstance(Locale.getDefault()).apply {
    // Secondary strength still separates accents, for example "e" from "é".
    strength = Collator.SECONDARY
}.let { collator -> Comparator(collator::compare) }

/** Strict UTF-8 decoding; returns null for malformed input. */
fun ByteArray.decodeUtf8OrNull(): String? = try {
    // Malformed bytes throw CharacterCodingException here rather than becoming replacement
    // characters.
    decodeToString(throwOnInvalidSequence = true)
} catch (_: CharacterCodingException) {
    null
}
