/*
 * Serializable result whose fields all become null when their keys are absent.
 */
package ai.ralvolia.network.models

import kotlinx.serialization.Serializable

@Serializable
data class VoiceToIdeasResponse(
    val transcript: String? = null,
    val ideas: List<VoiceIdea>? = null,
    val extractError: String? = null
)
