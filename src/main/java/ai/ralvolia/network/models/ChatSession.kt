/*
 * Holds one chat session decoded from JSON; only session_id is required, and missing fields become
 * null.
 */
package ai.ralvolia.network.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ChatSession(
    @SerialName("session_id") val sessionId: String,
    val title: String? = null,
    @SerialName("last_text") val lastText: String? = null,
    val count: Int? = null,
    @SerialName("last_at") val lastAt: String? = null,
) {
    /**
     * Alias returning sessionId; it has no backing field, so it is not serialized.
     */
    val id: String get() = sessionId
}
