/*
 * Holds a titled idea and converts it to and from a JSON object through a custom serializer that
 * handles only title and content. Because the id is never read, each decoded idea gets a fresh
 * random uppercase UUID.
 */
package ai.ralvolia.network.models

import ai.ralvolia.network.JsonObjectSerializer
import ai.ralvolia.network.lenientString
import java.util.UUID
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

@Serializable(with = VoiceIdea.Serializer::class)
data class VoiceIdea(
    val id: String = UUID.randomUUID().toString().uppercase(),
    val title: String,
    val content: String,
) {
    // The id is local only: it is never read from or written to JSON.
    object Serializer : JsonObjectSerializer<VoiceIdea>("VoiceIdea") {
        /**
         * A null from lenientString becomes an empty string, so a missing title or content still
         * yields an idea.
         */
        override fun read(obj: JsonObject, json: Json) = VoiceIdea(
            title = obj.lenientString("title") ?: "",
            content = obj.lenientString("content") ?: "",
        )

        override fun write(value: VoiceIdea, json: Json) = buildJsonObject {
            put("title", value.title)
            put("content", value.content)
        }
    }
}
