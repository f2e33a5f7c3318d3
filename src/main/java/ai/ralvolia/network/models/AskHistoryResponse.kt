package ai.ralvolia.network.models

import kotlinx.serialization.Serializable

/**
 * A page of past questions, newest first: `{ "items": [AskAnswer, …] }`.
 */
@Serializable
data class AskHistoryResponse(
    val items: List<AskAnswer> = emptyList(),
)
