/*
 * Serializable wrapper that nests one RecordingGroup under the property key group.
 */
package ai.ralvolia.network.models

import kotlinx.serialization.Serializable

@Serializable
data class RecordingGroupResponse(val group: RecordingGroup)
