/*
 * Serializable request body carrying one required, non-null name string.
 */
package ai.ralvolia.network.models

import kotlinx.serialization.Serializable

@Serializable
data class DeviceUpdateRequest(
    val name: String
)
