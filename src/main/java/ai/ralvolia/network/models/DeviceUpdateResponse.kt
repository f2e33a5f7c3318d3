/*
 * Serializable response whose fields are all nullable and default to null, so any missing key
 * still decodes.
 */
package ai.ralvolia.network.models

import kotlinx.serialization.Serializable

@Serializable
data class DeviceUpdateResponse(
    val message: String? = null,
    val deviceId: String? = null,
    val name: String? = null
)
