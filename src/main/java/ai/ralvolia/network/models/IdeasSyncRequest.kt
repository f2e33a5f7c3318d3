/*
 * Carries a required list of ideas, each encoded by IdeaItem's own serializer.
 */
package ai.ralvolia.network.models

import kotlinx.serialization.Serializable

@Serializable
data class IdeasSyncRequest(
    val ideas: List<IdeaItem>
)
