/*
 * Serializable response with four nullable fields defaulting to null, so a reply missing any key
 * still decodes.
 */
package ai.ralvolia.network.models

import kotlinx.serialization.Serializable

@Serializable
data class TranscribeResponse(
    val ok: Boolean? = null,
    val transcriptState: String? = null,
    val processingTaskId: String? = null,
    val alreadyStarted: Boolean? = null,
)
