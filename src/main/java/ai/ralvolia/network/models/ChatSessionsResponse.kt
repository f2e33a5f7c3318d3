/*
 * Wraps a decoded list of sessions, which is null when the sessions key is absent.
 */
package ai.ralvolia.network.models

import kotlinx.serialization.Serializable

@Serializable
data class ChatSessionsResponse(
    val sessions: List<ChatSession>? = null,
)
