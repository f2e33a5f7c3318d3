package ai.ralvolia.network.models

import kotlinx.serialization.Serializable

// ─── Ideas ───────────────────────────────────────────────────────────────────

@Serializable
data class IdeasListResponse(
    val ideas: List<IdeaItem>? = null
)
