/*
 * Converts export-creation requests to and from JSON through a hand-written serializer that the
 * @Serializable annotation binds to the class. Reading pulls each key out of a JsonObject with
 * optionalDecode or requiredDecode, and writing builds an object that always carries all five
 * keys, so a written request has the same key set every time.
 */
package ai.ralvolia.network.models

import ai.ralvolia.network.JsonObjectSerializer
import ai.ralvolia.network.optionalDecode
import ai.ralvolia.network.requiredDecode
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Request body for creating an export: optional [recordingIds], an optional
 * [from]/[to] range, plus format and transcript toggles.
 */
@Serializable(with = ExportCreateRequest.Serializer::class)
public data class ExportCreateRequest(
    val recordingIds: List<String>? = null,
    val from: String? = null,
    val to: String? = null,
    val includeTranscripts: Boolean = true,
    /** Defaults to "opus". */
    val format: String = "opus",
) {
    public object Serializer : JsonObjectSerializer<ExportCreateRequest>("ExportCreateRequest") {
        /**
         * includeTranscripts and format go through requiredDecode and are passed in explicitly, so
         * the constructor defaults are not used on this path; only the three nullable keys use
         * optionalDecode.
         */
        override fun read(obj: JsonObject, json: Json): ExportCreateRequest = ExportCreateRequest(
            recordingIds = obj.optionalDecode("recordingIds", json, ListSerializer(String.serializer())),
            from = obj.optionalDecode("from", json, String.serializer()),
            to = obj.optionalDecode("to", json, String.serializer()),
            includeTranscripts = obj.requiredDecode("includeTranscripts", json, Boolean.serializer()),
            format = obj.requiredDecode("format", json, String.serializer()),
        )

        override fun write(value: ExportCreateRequest, json: Json): JsonObject = buildJsonObject {
            // Null fields are written as JSON null instead of being left out; for example
            // recordingIds ["a","b"] becomes a string array, while null gives "recordingIds":
            // null.
            put("recordingIds", value.recordingIds?.let { ids -> JsonArray(ids.map { JsonPrimitive(it) }) } ?: JsonNull)
            put("from", value.from?.let(::JsonPrimitive) ?: JsonNull)
            put("to", value.to?.let(::JsonPrimitive) ?: JsonNull)
            put("includeTranscripts", value.includeTranscripts)
            put("format", value.format)
        }
    }
}
