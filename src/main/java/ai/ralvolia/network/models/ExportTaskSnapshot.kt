/*
 * Converts an export task snapshot to and from a JSON object with a hand-written serializer. read
 * pulls each field by key through the decode helpers, and write rebuilds an object from the same
 * keys. Reading accepts the item list under either of two keys, but writing always emits "items",
 * so a round trip settles on that key.
 */
package ai.ralvolia.network.models

import ai.ralvolia.network.JsonObjectSerializer
import ai.ralvolia.network.optionalDecode
import ai.ralvolia.network.requiredDecode
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/** Export task state; items are read from `items`, or from `results` when `items` is absent. */
@Serializable(with = ExportTaskSnapshot.Serializer::class)
data class ExportTaskSnapshot(
    val id: String,
    val status: ExportTaskStatus,
    val items: List<ExportItemResult> = emptyList(),
    val createdAt: String? = null,
    val updatedAt: String? = null,
    val expiresAt: String? = null
) {
    object Serializer : JsonObjectSerializer<ExportTaskSnapshot>("ExportTaskSnapshot") {
        /**
         * Built once and shared by read and write, so both sides handle the list with the same
         * element serializer.
         */
        private val itemsSerializer = ListSerializer(ExportItemResult.serializer())
        /**
         * Only id and status go through requiredDecode; every other field is optional, and a
         * snapshot with neither items nor results decodes with an empty list.
         */
        override fun read(obj: JsonObject, json: Json): ExportTaskSnapshot = ExportTaskSnapshot(
            id = obj.requiredDecode("id", json, String.serializer()),
            status = obj.requiredDecode("status", json, ExportTaskStatus.serializer()),
            items = obj.optionalDecode("items", json, itemsSerializer)
                ?: obj.optionalDecode("results", json, itemsSerializer)
                ?: emptyList(),
            createdAt = obj.optionalDecode("createdAt", json, String.serializer()),
            updatedAt = obj.optionalDecode("updatedAt", json, String.serializer()),
            expiresAt = obj.optionalDecode("expiresAt", json, String.serializer())
        )
        override fun write(value: ExportTaskSnapshot, json: Json): JsonObject = buildJsonObject {
            put("id", value.id)
            // Status is written as its raw string; for example, COMPLETED_WITH_ERRORS becomes
            // "completed_with_errors".
            put("status", value.status.rawValue)
            put("items", json.encodeToJsonElement(itemsSerializer, value.items))
            // Null timestamps are left out instead of being written as JSON null, while items is
            // written even when it is empty.
            value.createdAt?.let { put("createdAt", it) }
            value.updatedAt?.let { put("updatedAt", it) }
            value.expiresAt?.let { put("expiresAt", it) }
        }
    }
}
