/*
 * Models a page of text with a list of integer sources, decoded from a JSON object through the
 * nested Serializer instead of a generated one.
 */
package ai.ralvolia.network.models

import ai.ralvolia.network.JsonObjectSerializer
import ai.ralvolia.network.lenientDecode
import ai.ralvolia.network.lenientString
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject

@Serializable(with = AskPage.Serializer::class)
data class AskPage(
    val text: String,
    val sources: List<Int> = emptyList(),
)
{
    object Serializer : JsonObjectSerializer<AskPage>("AskPage")
    {
        /**
         * When the lenient helpers return null, the fields fall back to an empty string and an
         * empty list, so both fields always get a value.
         */
        override fun read(obj: JsonObject, json: Json) = AskPage(
            text = obj.lenientString("text") ?: "",
            sources = obj.lenientDecode("sources", json, ListSerializer(Int.serializer())) ?: emptyList(),
        )
    }
}
