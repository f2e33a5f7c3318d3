/*
 * Reads and writes summary metadata as a JSON object through a custom serializer. On read, state
 * and action items go through optionalDecode, but the mind map is decoded on its own. A malformed
 * or unsupported mind map becomes null with a rejection flag, so it does not fail the whole
 * object. On write, only non-null fields are emitted, and the rejection flag is never written, so
 * it appears only on decoded values.
 */
package ai.ralvolia.network.models

import ai.ralvolia.network.JsonObjectSerializer
import ai.ralvolia.network.optionalDecode
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

@Serializable(with = SummaryMeta.Serializer::class)
data class SummaryMeta(
    val state: String? = null,
    val actionItems: List<GeneratedActionItem>? = null,
    // Null when the mind map is unparsable or unsupported; see mindMapWasRejected.
    val mindMap: SummaryMindMap? = null,
    val mindMapWasRejected: Boolean = false,
) {
    object Serializer : JsonObjectSerializer<SummaryMeta>("SummaryMeta") {
        private val actionItemsSerializer = ListSerializer(GeneratedActionItem.serializer())

        override fun read(obj: JsonObject, json: Json): SummaryMeta {
            var rejected = false
            val opt = obj["mindMap"]
            // A missing key and an explicit JSON null both give a null mind map and leave rejected
            // false.
            val mindMap = if (opt == null || opt is JsonNull) null else {
                val parsed = try {
                    json.decodeFromJsonElement(SummaryMindMap.serializer(), opt)
                } catch (e: IllegalArgumentException) {
                    null
                }
                // A map that parses but has isSupported false is dropped like a parse failure: it
                // gives mindMap null and mindMapWasRejected true.
                if (parsed == null || !parsed.isSupported) { rejected = true; null } else parsed
            }
            return SummaryMeta(
                state = obj.optionalDecode<String>("state", json, String.serializer()),
                actionItems = obj.optionalDecode("actionItems", json, actionItemsSerializer),
                mindMap = mindMap,
                mindMapWasRejected = rejected,
            )
        }

        /**
         * Null fields are left out rather than written as JSON null, and reading the output back
         * treats them as absent.
         */
        override fun write(value: SummaryMeta, json: Json) = buildJsonObject {
            value.state?.let { put("state", it) }
            value.actionItems?.let { put("actionItems", json.encodeToJsonElement(actionItemsSerializer, it)) }
            value.mindMap?.let { put("mindMap", json.encodeToJsonElement(SummaryMindMap.serializer(), it)) }
        }
    }
}
