package ai.ralvolia.network.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A chat message for the agent, optionally aimed at one host and session.
 */
@Serializable
data class ChatSendRequest(
    val text: String,
    val host: String? = null,
    @SerialName("session_id") val sessionId: String? = null,
)
