/*
 * Decodes a chat history JSON body; when the turns key is absent, the list is null rather than
 * empty.
 */
package ai.ralvolia.network.models

import kotlinx.serialization.Serializable

@Serializable
data class ChatHistoryResponse(
    val turns: List<ChatHistoryTurn>? = null,
)
