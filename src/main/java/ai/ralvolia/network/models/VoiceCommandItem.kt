package ai.ralvolia.network.models

import ai.ralvolia.network.JsonObjectSerializer
import ai.ralvolia.network.lenientInt
import ai.ralvolia.network.lenientString
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject

/**
 * The nested Serializer replaces a generated one, so decoding follows its read method below.
 */
@Serializable(with = VoiceCommandItem.Serializer::class)
data class VoiceCommandItem private constructor(
    val kind: String,
    val title: String,
    val content: String,
    val date: String,
    val time: String,
    val durationMinutes: Int,
    val targetTitle: String,
    val newTitle: String,
    val newContent: String,
    val priority: Int,
) {
    /**
     * Every parameter except kind has a default, so callers pass only the fields a command uses.
     */
    companion object {
        // Priority is clamped to a known TodoPriority raw value.
        operator fun invoke(
            kind: String, title: String = "", content: String = "",
            date: String = "", time: String = "", durationMinutes: Int = 0,
            targetTitle: String = "", newTitle: String = "", newContent: String = "",
            priority: Int = 0,
        ) = VoiceCommandItem(kind, title, content, date, time, durationMinutes, targetTitle, newTitle, newContent, TodoPriority.clamping(priority).rawValue)
    }

    /**
     * Only read is overridden here; encoding is left to JsonObjectSerializer.
     */
    object Serializer : JsonObjectSerializer<VoiceCommandItem>("VoiceCommandItem") {
        /**
         * A null from a helper falls back to the same defaults as invoke, so an object holding
         * only kind yields empty strings and zeros.
         */
        override fun read(obj: JsonObject, json: Json): VoiceCommandItem = VoiceCommandItem.invoke(
            kind = obj.lenientString("kind") ?: "",
            title = obj.lenientString("title") ?: "",
            content = obj.lenientString("content") ?: "",
            date = obj.lenientString("date") ?: "",
            time = obj.lenientString("time") ?: "",
            durationMinutes = obj.lenientInt("durationMinutes") ?: 0,
            targetTitle = obj.lenientString("targetTitle") ?: "",
            newTitle = obj.lenientString("newTitle") ?: "",
            newContent = obj.lenientString("newContent") ?: "",
            priority = obj.lenientInt("priority") ?: 0,
        )
    }
}
