/*
 * Models one agent turn decoded from JSON with snake_case keys; only turnId is required, the other
 * fields default to null, and two computed properties classify the state string.
 */
package ai.ralvolia.network.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class AgentTurn(
    @SerialName("turn_id") val turnId: String,
    val host: String? = null,
    val state: String? = null,
    @SerialName("user_text") val userText: String? = null,
    @SerialName("reply_text") val replyText: String? = null,
    val error: String? = null,
    @SerialName("created_at") val createdAt: Long? = null,
    @SerialName("updated_at") val updatedAt: Long? = null,
) {
    /**
     * Only the exact strings "final" and "error" count as terminal; a null or any other state
     * reads as still in progress.
     */
    val isTerminal: Boolean get() = state == "final" || state == "error"
    /**
     * Any turn where isError is true is also terminal.
     */
    val isError: Boolean get() = state == "error"
}
