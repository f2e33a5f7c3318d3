/*
 * Serializable recording record whose four fields are all required and have no defaults.
 */
package ai.ralvolia.network.models

import kotlinx.serialization.Serializable

@Serializable
data class RecordingOrganization(
    val recordingId: String,
    val systemTags: List<String>,
    val groupId: String,
    val marksMs: List<Int>,
)
