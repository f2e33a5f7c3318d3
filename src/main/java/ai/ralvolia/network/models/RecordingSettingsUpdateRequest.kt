/*
 * Body for updating recording settings; each field is optional and defaults to null.
 */
package ai.ralvolia.network.models

import kotlinx.serialization.Serializable

@Serializable
data class RecordingSettingsUpdateRequest(
    val autoTranscribe: Boolean? = null,
    val speakerMapping: Map<String, String>? = null,
)
