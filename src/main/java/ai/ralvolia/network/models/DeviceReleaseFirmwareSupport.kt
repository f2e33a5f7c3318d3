/*
 * Names whether a release's firmware is supported, unsupported or unknown, each constant holding
 * its lowercase rawValue string.
 */
package ai.ralvolia.network.models

import ai.ralvolia.network.FallbackEnumSerializer
import kotlinx.serialization.Serializable

@Serializable(with = DeviceReleaseFirmwareSupport.Serializer::class)
enum class DeviceReleaseFirmwareSupport(val rawValue: String) {
    SUPPORTED("supported"),
    UNSUPPORTED("unsupported"),
    UNKNOWN("unknown");

    /**
     * Set up the same way as the connection enum's serializer, with UNKNOWN passed as the final
     * argument.
     */
    object Serializer : FallbackEnumSerializer<DeviceReleaseFirmwareSupport>(
        "DeviceReleaseFirmwareSupport", entries, { it.rawValue }, UNKNOWN
    )
}
