/*
 * Serializable reply carrying a request id, confirmed items and a message.
 */
package ai.ralvolia.network.models

import kotlinx.serialization.Serializable

@Serializable
data class VoiceConfirmResponse(
    val requestId: String,
    val items: List<VoiceConfirmedItem>,
    val message: String,
)
