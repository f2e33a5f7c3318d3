package ai.ralvolia.network.models

import kotlinx.serialization.Serializable

// ─── 認証 ──────────────────────────────────────────────────────────────────

@Serializable
data class SendEmailCodeRequest(
    val email: String,
    val scene: String,
    val locale: String
)
