/*
 * Models an idea record whose custom JSON serializer reads each field leniently and writes all
 * four back as plain strings. Decoding substitutes empty strings for anything unreadable, so a
 * record can always be built. The companion factory makes records created on the device, with a
 * generated id.
 */
package ai.ralvolia.network.models

import ai.ralvolia.network.JsonObjectSerializer
import ai.ralvolia.network.lenientString
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import java.util.UUID

@Serializable(with = IdeaItem.Serializer::class)
data class IdeaItem(
    val id: String,
    val title: String,
    val content: String,
    val date: String = ""
) {
    companion object {
        /**
         * The id is "local-" followed by an uppercased random UUID, so it stays apart from any id
         * lacking that prefix.
         */
        fun newLocal(title: String, content: String, date: String): IdeaItem =
            IdeaItem(
                "local-${UUID.randomUUID().toString().uppercase()}",
                title,
                content,
                date
            )
    }

    object Serializer : JsonObjectSerializer<IdeaItem>("IdeaItem") {
        /**
         * Any field for which lenientString yields null becomes an empty string, so an object with
         * no date key decodes with date "".
         */
        override fun read(obj: JsonObject, json: kotlinx.serialization.json.Json) = IdeaItem(
            id      = obj.lenientString("id")      ?: "",
            title   = obj.lenientString("title")   ?: "",
            content = obj.lenientString("content") ?: "",
            date    = obj.lenientString("date")    ?: ""
        )
        /**
         * Every field is written, an empty date included, so the output always carries all four
         * keys.
         */
        override fun write(value: IdeaItem, json: kotlinx.serialization.json.Json) = buildJsonObject {
            put("id",      value.id)
            put("title",   value.title)
            put("content", value.content)
            put("date",    value.date)
        }
    }
}
