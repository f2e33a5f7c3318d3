/*
 * Holds recording settings decoded from a server reply.
 */
package ai.ralvolia.network.models

import kotlinx.serialization.Serializable

/**
 * Null defaults let replies missing any key still decode.
 */
@Serializable
data class RecordingSettingsResponse(
    val ok: Boolean? = null,
    val autoTranscribe: Boolean? = null,
    val speakerMapping: Map<String, String>? = null,
    val speakerMappingRaw: String? = null,
)
