/*
 * Models a voice preview reply that the annotation routes through the nested Serializer instead of
 * generated decoding. Serializer's read builds the instance from a JsonObject field by field.
 * Plain text fields go through lenientString, and the item list and answer go through
 * lenientDecode with the caller's Json.
 */
package ai.ralvolia.network.models

import ai.ralvolia.network.JsonObjectSerializer
import ai.ralvolia.network.lenientDecode
import ai.ralvolia.network.lenientString
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject

/**
 * The constructor defaults only matter when building directly in code, since read passes every
 * argument explicitly, including empty strings for requestId, transcript and status.
 */
@Serializable(with = VoicePreviewResponse.Serializer::class)
data class VoicePreviewResponse(
    val requestId: String,
    val transcript: String,
    val language: String = "",
    val status: String,
    val message: String = "",
    val timeZone: String = "",
    val items: List<VoiceCommandItem> = emptyList(),
    val answer: AskAnswer? = null
) {
    // Lenient deserializer: missing or unreadable fields fall back to empty strings,
    // an empty item list and a null answer instead of failing the whole decode.
    internal object Serializer : JsonObjectSerializer<VoicePreviewResponse>("VoicePreviewResponse") {
        /**
         * Passing json through lets nested items and answer decode with the caller's
         * configuration. Answer has no fallback, so a null from lenientDecode leaves answer as
         * null, while items becomes an empty list.
         */
        override fun read(obj: JsonObject, json: Json): VoicePreviewResponse =
            VoicePreviewResponse(
                requestId = obj.lenientString("requestId") ?: "",
                transcript = obj.lenientString("transcript") ?: "",
                language = obj.lenientString("language") ?: "",
                status = obj.lenientString("status") ?: "",
                message = obj.lenientString("message") ?: "",
                timeZone = obj.lenientString("timeZone") ?: "",
                items = obj.lenientDecode(
                    "items",
                    json,
                    ListSerializer(VoiceCommandItem.serializer())
                ) ?: emptyList(),
                answer = obj.lenientDecode("answer", json, AskAnswer.serializer())
            )
    }
}
