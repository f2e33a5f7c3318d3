/*
 * Models a source as five strings, decoded from a JSON object through the nested Serializer.
 */
package ai.ralvolia.network.models

import ai.ralvolia.network.JsonObjectSerializer
import ai.ralvolia.network.lenientString
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject

@Serializable(with = AskSource.Serializer::class)
data class AskSource(
    val type: String,
    val id: String,
    val title: String,
    val date: String = "",
    val quote: String = "",
)
{
    object Serializer : JsonObjectSerializer<AskSource>("AskSource")
    {
        /**
         * Every field falls back to an empty string when lenientString returns null, so the
         * required type, id and title are filled like the defaulted ones.
         */
        override fun read(obj: JsonObject, json: Json) = AskSource(
            type = obj.lenientString("type") ?: "",
            id = obj.lenientString("id") ?: "",
            title = obj.lenientString("title") ?: "",
            date = obj.lenientString("date") ?: "",
            quote = obj.lenientString("quote") ?: "",
        )
    }
}
