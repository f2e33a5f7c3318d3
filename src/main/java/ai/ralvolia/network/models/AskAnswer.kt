package ai.ralvolia.network.models

import ai.ralvolia.network.JsonObjectSerializer
import ai.ralvolia.network.lenientBool
import ai.ralvolia.network.lenientDecode
import ai.ralvolia.network.lenientString
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject

/**
 * One answered question. [pages] index into [sources]; [origin] is "device" when the question was
 * asked on the recorder; [createdAt] is also the history paging cursor.
 */
@Serializable(with = AskAnswer.Serializer::class)
data class AskAnswer(
    val id: String,
    val question: String,
    val answer: String,
    val found: Boolean = false,
    val sources: List<AskSource> = emptyList(),
    val pages: List<AskPage> = emptyList(),
    val details: List<Detail> = emptyList(),
    val origin: String = "",
    val createdAt: String = "",
) {
    /** One detail line with the sources it came from. */
    @Serializable(with = Detail.Serializer::class)
    data class Detail(
        val text: String,
        val sources: List<AskSource> = emptyList(),
    ) {
        object Serializer : JsonObjectSerializer<Detail>("AskAnswer.Detail") {
            override fun read(obj: JsonObject, json: Json) = Detail(
                text = obj.lenientString("text") ?: "",
                sources = obj.lenientDecode("sources", json, ListSerializer(AskSource.serializer())) ?: emptyList(),
            )
        }
    }

    object Serializer : JsonObjectSerializer<AskAnswer>("AskAnswer") {
        /** Missing or unreadable fields fall back to empty text, false or an empty list. */
        override fun read(obj: JsonObject, json: Json) = AskAnswer(
            id = obj.lenientString("id") ?: "",
            question = obj.lenientString("question") ?: "",
            answer = obj.lenientString("answer") ?: "",
            found = obj.lenientBool("found") ?: false,
            sources = obj.lenientDecode("sources", json, ListSerializer(AskSource.serializer())) ?: emptyList(),
            pages = obj.lenientDecode("pages", json, ListSerializer(AskPage.serializer())) ?: emptyList(),
            details = obj.lenientDecode("details", json, ListSerializer(Detail.serializer())) ?: emptyList(),
            origin = obj.lenientString("origin") ?: "",
            createdAt = obj.lenientString("createdAt") ?: "",
        )
    }
}
