/*
 * Names the connection states a device release can report, each paired with a lowercase rawValue
 * string.
 */
package ai.ralvolia.network.models

import ai.ralvolia.network.FallbackEnumSerializer
import kotlinx.serialization.Serializable

@Serializable(with = DeviceReleaseConnection.Serializer::class)
enum class DeviceReleaseConnection(val rawValue: String) {
    ONLINE("online"),
    OFFLINE("offline"),
    UNKNOWN("unknown");

    /**
     * Gives the shared serializer the type name, every entry, the rawValue lookup and UNKNOWN as
     * its last argument.
     */
    object Serializer : FallbackEnumSerializer<DeviceReleaseConnection>(
        "DeviceReleaseConnection", entries, { it.rawValue }, UNKNOWN
    )
}
