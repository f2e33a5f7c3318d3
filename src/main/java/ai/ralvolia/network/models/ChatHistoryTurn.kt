/*
 * Maps one chat history turn from snake_case JSON keys; only turn_id is required, and each other
 * field becomes null when its key is absent.
 */
package ai.ralvolia.network.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ChatHistoryTurn(
    @SerialName("turn_id") val turnId: String,
    val host: String? = null,
    @SerialName("session_id") val sessionId: String? = null,
    @SerialName("user_text") val userText: String? = null,
    @SerialName("reply_text") val replyText: String? = null,
    val state: String? = null,
    val error: String? = null,
    @SerialName("created_at") val createdAt: String? = null,
) {
    /**
     * Returns turnId; with no backing field, kotlinx.serialization leaves it out of the encoded
     * JSON.
     */
    val id: String get() = turnId
}
