/*
 * Wraps a single DeviceReleaseTask under the key task for kotlinx serialization.
 */
package ai.ralvolia.network.models

import kotlinx.serialization.Serializable

@Serializable
data class DeviceReleaseTaskResponse(
    val task: DeviceReleaseTask
)
