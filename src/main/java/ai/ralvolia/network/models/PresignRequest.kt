package ai.ralvolia.network.models

import kotlinx.serialization.Serializable

// ── Recording upload ──────────────────────────────────────────────────────────

@Serializable
data class PresignRequest(
    val filename: String,
    val contentType: String,
    val size: Long,
    val durationSeconds: Double,
    val category: String,
    val title: String,
    val recordedAt: String,
)
