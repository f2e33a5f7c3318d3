package ai.ralvolia.network.models

import ai.ralvolia.network.JsonObjectSerializer
import ai.ralvolia.network.lenientInt
import ai.ralvolia.network.lenientString
import java.util.Locale
import java.util.UUID
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.put

/**
 * ConsistentCopyVisibility keeps copy() private like the constructor, so no copy can skip the
 * priority clamp.
 */
@ConsistentCopyVisibility
@Serializable(with = VoiceTodo.Serializer::class)
data class VoiceTodo private constructor(
    val id: String,
    val title: String,
    val content: String?,
    val date: String?,
    val time: String?,
    val priority: Int,
) {
    companion object {
        /** Builds a todo with its priority clamped to a known [TodoPriority]. */
        operator fun invoke(
            id: String = UUID.randomUUID().toString().uppercase(Locale.ROOT),
            title: String,
            content: String? = null,
            date: String? = null,
            time: String? = null,
            priority: Int = 0,
        ): VoiceTodo = VoiceTodo(id, title, content, date, time, TodoPriority.clamping(priority).rawValue)
    }

    /** Tolerant decoder: every field optional + defaulted, lenient int. */
    object Serializer : JsonObjectSerializer<VoiceTodo>("VoiceTodo") {
        /**
         * The id key is never read, so each decode gets a fresh uppercase random UUID; an absent
         * title becomes empty and an absent priority becomes 0 before clamping.
         */
        override fun read(obj: JsonObject, json: kotlinx.serialization.json.Json): VoiceTodo =
            VoiceTodo.invoke(
                title = obj.lenientString("title").orEmpty(),
                content = obj.lenientString("content"),
                date = obj.lenientString("date"),
                time = obj.lenientString("time"),
                priority = obj.lenientInt("priority") ?: 0,
            )

        override fun write(
            value: VoiceTodo,
            json: kotlinx.serialization.json.Json,
        ): JsonObject = kotlinx.serialization.json.buildJsonObject {
            put("title", value.title)
            // Null optional fields are omitted rather than written as JSON null; no id is written,
            // so a round trip yields a new id.
            value.content?.let { put("content", it) }
            value.date?.let { put("date", it) }
            value.time?.let { put("time", it) }
            put("priority", value.priority)
        }
    }
}
