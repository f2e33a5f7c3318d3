/*
 * Serializable request body carrying a single text string for preview.
 */
package ai.ralvolia.network.models

import kotlinx.serialization.Serializable

@Serializable
data class VoiceTextPreviewRequest(
    val text: String
)
