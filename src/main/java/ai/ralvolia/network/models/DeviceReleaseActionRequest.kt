package ai.ralvolia.network.models

import kotlinx.serialization.Serializable

/**
 * An action ("cancel" or "retry") on a device release task.
 */
@Serializable
data class DeviceReleaseActionRequest(
    val taskId: String,
    val action: String,
)
