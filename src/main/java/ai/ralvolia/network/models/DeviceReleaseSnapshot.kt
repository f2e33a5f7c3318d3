/*
 * Holds a device's release state and converts it to and from a JSON object through a custom
 * serializer. When reading, missing or unrecognized fields fall back to defaults based on
 * "supported". These fallbacks match the constructor defaults. When writing, the nullable fields
 * are left out if they are null, and every other field is always emitted.
 */
package ai.ralvolia.network.models

import ai.ralvolia.network.JsonObjectSerializer
import ai.ralvolia.network.optionalDecode
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Snapshot of a device's release state.
 */
@Serializable(with = DeviceReleaseSnapshot.Serializer::class)
data class DeviceReleaseSnapshot(
    val task: DeviceReleaseTask?,
    val inventory: DeviceReleaseInventory?,
    val supported: Boolean,
    val firmwareSupport: DeviceReleaseFirmwareSupport = if (supported) DeviceReleaseFirmwareSupport.SUPPORTED else DeviceReleaseFirmwareSupport.UNKNOWN,
    val connection: DeviceReleaseConnection = DeviceReleaseConnection.UNKNOWN,
    val canRequest: Boolean = supported,
    val requestBlockReason: String? = null,
    val canRequestOffline: Boolean = false,
    val offlineBlockReason: String? = null,
) {
    /** Returns a copy with the task replaced. */
    fun replacingTask(task: DeviceReleaseTask): DeviceReleaseSnapshot = copy(task = task)

    internal object Serializer : JsonObjectSerializer<DeviceReleaseSnapshot>(serialName = "DeviceReleaseSnapshot") {
        override fun read(obj: JsonObject, json: Json): DeviceReleaseSnapshot {
            // Decoded before the constructor call because the firmwareSupport and canRequest
            // fallbacks depend on it; absent means false, so {"supported": true} alone yields
            // SUPPORTED and canRequest true, while {} yields UNKNOWN and canRequest false.
            val supported = obj.optionalDecode("supported", json, Boolean.serializer()) ?: false
            // A firmwareSupport or connection string that matches no entry's rawValue is treated
            // like a missing one. For example, an unrecognized connection string becomes UNKNOWN
            // and does not stop decoding.
            return DeviceReleaseSnapshot(
                task = obj.optionalDecode("task", json, DeviceReleaseTask.serializer()),
                inventory = obj.optionalDecode("inventory", json, DeviceReleaseInventory.serializer()),
                supported = supported,
                firmwareSupport = obj.optionalDecode("firmwareSupport", json, String.serializer())
                    ?.let { raw -> DeviceReleaseFirmwareSupport.entries.firstOrNull { it.rawValue == raw } }
                    ?: if (supported) DeviceReleaseFirmwareSupport.SUPPORTED else DeviceReleaseFirmwareSupport.UNKNOWN,
                connection = obj.optionalDecode("connection", json, String.serializer())
                    ?.let { raw -> DeviceReleaseConnection.entries.firstOrNull { it.rawValue == raw } }
                    ?: DeviceReleaseConnection.UNKNOWN,
                canRequest = obj.optionalDecode("canRequest", json, Boolean.serializer())
                    ?: supported,
                requestBlockReason = obj.optionalDecode("requestBlockReason", json, String.serializer()),
                canRequestOffline = obj.optionalDecode("canRequestOffline", json, Boolean.serializer()) ?: false,
                offlineBlockReason = obj.optionalDecode("offlineBlockReason", json, String.serializer()),
            )
        }

        // Null task, inventory and block reasons are left out rather than written as JSON null.
        // The Boolean and enum fields are always present in the output.
        override fun write(value: DeviceReleaseSnapshot, json: Json) = buildJsonObject {
            value.task?.let { put("task", json.encodeToJsonElement(DeviceReleaseTask.serializer(), it)) }
            value.inventory?.let { put("inventory", json.encodeToJsonElement(DeviceReleaseInventory.serializer(), it)) }
            put("supported", value.supported)
            // Enums are written as their rawValue strings, which is the form read matches against.
            put("firmwareSupport", value.firmwareSupport.rawValue)
            put("connection", value.connection.rawValue)
            put("canRequest", value.canRequest)
            value.requestBlockReason?.let { put("requestBlockReason", it) }
            put("canRequestOffline", value.canRequestOffline)
            value.offlineBlockReason?.let { put("offlineBlockReason", it) }
        }
    }
}
