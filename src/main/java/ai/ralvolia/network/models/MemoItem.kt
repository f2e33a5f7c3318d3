package ai.ralvolia.network.models

import ai.ralvolia.network.JsonObjectSerializer
import ai.ralvolia.network.lenientBool
import ai.ralvolia.network.lenientInt
import ai.ralvolia.network.lenientString
import java.util.UUID
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Wire shape of a single todo-app memo:
 *
 *   { "id": "<uuid>" | "local-<uuid>", "title": "…", "content": "…",
 *     "date": "…", "done": bool, "priority": int }
 *
 * [id] is treated as opaque — `local-` prefixes identify client-created placeholders.
 *
 * Instances are built through the companion `invoke`, which normalises `priority` via
 * [TodoPriority.clamping].
 */
@Serializable(with = MemoItem.Serializer::class)
data class MemoItem private constructor(
    val id: String,
    val title: String,
    val content: String,
    /** Empty string when the server omits it. */
    val date: String,
    val done: Boolean,
    /**
     * Raw priority value. Decoded leniently: missing / non-numeric values become `0`.
     * Use [todoPriority] for the typed view.
     */
    val priority: Int,
) {
    /** Typed view of the raw [priority] (clamped to the valid range). */
    val todoPriority: TodoPriority get() = TodoPriority.clamping(priority)

    /** Returns a copy with [priority] replaced. */
    fun withPriority(priority: TodoPriority): MemoItem = copy(priority = priority.rawValue)

    object Serializer : JsonObjectSerializer<MemoItem>("MemoItem") {
        // Every key falls back to a default, so an empty object decodes to a memo with an empty id
        // and done false. Building through invoke clamps a wire priority the same way as a
        // client-built memo.
        override fun read(obj: JsonObject, json: Json): MemoItem =
            MemoItem.invoke(
                id = obj.lenientString("id") ?: "",
                title = obj.lenientString("title") ?: "",
                content = obj.lenientString("content") ?: "",
                date = obj.lenientString("date") ?: "",
                done = obj.lenientBool("done") ?: false,
                priority = obj.lenientInt("priority") ?: 0,
            )

        override fun write(
            value: MemoItem,
            json: Json,
        ): JsonObject =
            buildJsonObject {
                // All six keys are always written, even when date is empty. The priority written
                // is the stored raw value, which invoke has already clamped.
                put("id", value.id)
                put("title", value.title)
                put("content", value.content)
                put("date", value.date)
                put("done", value.done)
                put("priority", value.priority)
            }
    }

    companion object {
        /**
         * The serializer and newLocal both build memos through here rather than the private
         * constructor. So a stored priority is the clamped rawValue, not the caller's number.
         * newLocal uppercases its UUID, and ids compare as exact strings.
         */
        operator fun invoke(
            id: String,
            title: String,
            content: String,
            date: String = "",
            done: Boolean = false,
            priority: Int = 0,
        ): MemoItem =
            MemoItem(id, title, content, date, done, TodoPriority.clamping(priority).rawValue)

        /**
         * Convenience for creating a memo client-side before the server assigns the real id.
         * Uses the `local-<uuid>` prefix to mark it as a placeholder.
         */
        fun newLocal(
            title: String,
            content: String,
            date: String = "",
            done: Boolean = false,
            priority: Int = 0,
        ): MemoItem =
            invoke(
                id = "local-${UUID.randomUUID().toString().uppercase()}",
                title = title,
                content = content,
                date = date,
                done = done,
                priority = priority,
            )
    }
}
