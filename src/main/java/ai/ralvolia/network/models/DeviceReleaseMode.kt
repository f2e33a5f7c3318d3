/*
 * Names the release modes (upload then clear, clear, offline, unknown), each holding a snake_case
 * rawValue string.
 */
package ai.ralvolia.network.models

import ai.ralvolia.network.FallbackEnumSerializer
import kotlinx.serialization.Serializable

@Serializable(with = DeviceReleaseMode.Serializer::class)
enum class DeviceReleaseMode(val rawValue: String) {
    /**
     * The rawValue is lowercase snake_case while the constant is upper case, so the two spellings
     * differ.
     */
    UPLOAD_THEN_CLEAR("upload_then_clear"),
    CLEAR("clear"),
    OFFLINE("offline"),
    UNKNOWN("unknown");

    object Serializer : FallbackEnumSerializer<DeviceReleaseMode>(
        "DeviceReleaseMode", entries, { it.rawValue }, UNKNOWN
    )
}
