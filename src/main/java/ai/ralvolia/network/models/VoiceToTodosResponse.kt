package ai.ralvolia.network.models

import kotlinx.serialization.Serializable

/**
 * Every field defaults to null, so absent keys still decode.
 */
@Serializable
data class VoiceToTodosResponse(
    val transcript: String? = null,
    val todos: List<VoiceTodo>? = null,
    val extractError: String? = null,
)
