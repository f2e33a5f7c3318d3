/*
 * Wraps a list of user device summaries in one serializable object.
 */
package ai.ralvolia.network.models

import kotlinx.serialization.Serializable

/**
 * The serialized key is the property name, devices.
 */
@Serializable
data class UserDeviceListResponse(
    val devices: List<UserDeviceSummary>,
)
