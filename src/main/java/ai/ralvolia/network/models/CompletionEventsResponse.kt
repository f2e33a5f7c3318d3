/*
 * Serializable wrapper whose events field holds a list of CompletionEvent records.
 */
package ai.ralvolia.network.models

import kotlinx.serialization.Serializable

@Serializable
data class CompletionEventsResponse(
    val events: List<CompletionEvent>
)
