/*
 * Wraps confirm items in an items list, each encoded by VoiceConfirmItem.Serializer.
 */
package ai.ralvolia.network.models

import kotlinx.serialization.Serializable

@Serializable
data class VoiceConfirmRequest(
    val items: List<VoiceConfirmItem>,
)
