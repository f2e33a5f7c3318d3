/*
 * Serializable record of one item's completion, with the completion time kept as a string.
 */
package ai.ralvolia.network.models

import kotlinx.serialization.Serializable

@Serializable
data class CompletionEvent(
    val id: String,
    val itemKind: String,
    val itemId: String,
    val completedAt: String
)
