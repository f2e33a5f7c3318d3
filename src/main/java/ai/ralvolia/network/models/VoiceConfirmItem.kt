package ai.ralvolia.network.models

import ai.ralvolia.network.JsonObjectSerializer
import ai.ralvolia.network.lenientInt
import ai.ralvolia.network.requiredDecode
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

@Serializable(with = VoiceConfirmItem.Serializer::class)
data class VoiceConfirmItem private constructor(
    val kind: String,
    val title: String,
    val content: String,
    val date: String,
    val time: String,
    val priority: Int,
) {
    /**
     * Unlike VoiceCommandItem, title has no default here.
     */
    companion object {
        // Priority is clamped to a known TodoPriority raw value.
        operator fun invoke(
            kind: String, title: String, content: String = "",
            date: String = "", time: String = "", priority: Int = 0,
        ) = VoiceConfirmItem(kind, title, content, date, time, TodoPriority.clamping(priority).rawValue)
    }

    /**
     * Both read and write are overridden, and the two are symmetric except for how priority is
     * handled.
     */
    object Serializer : JsonObjectSerializer<VoiceConfirmItem>("VoiceConfirmItem") {
        /**
         * A missing priority key maps to 0, matching the key that write leaves out.
         */
        override fun read(obj: JsonObject, json: Json): VoiceConfirmItem = VoiceConfirmItem.invoke(
            kind = obj.requiredDecode("kind", json, String.serializer()),
            title = obj.requiredDecode("title", json, String.serializer()),
            content = obj.requiredDecode("content", json, String.serializer()),
            date = obj.requiredDecode("date", json, String.serializer()),
            time = obj.requiredDecode("time", json, String.serializer()),
            priority = obj.lenientInt("priority") ?: 0,
        )

        // Emit priority only when non-zero.
        override fun write(value: VoiceConfirmItem, json: Json): JsonObject = buildJsonObject {
            put("kind", value.kind)
            put("title", value.title)
            put("content", value.content)
            put("date", value.date)
            put("time", value.time)
            // For example, priority 2 writes "priority":2, while priority 0 leaves the key out and
            // read restores 0.
            if (value.priority != 0) put("priority", value.priority)
        }
    }
}
