/*
 * Carries a decoded resummarize reply in which any field may be absent.
 */
package ai.ralvolia.network.models

import kotlinx.serialization.Serializable

/**
 * Null defaults let JSON that omits any of these keys still decode.
 */
@Serializable
data class ResummarizeResponse(
    val ok: Boolean? = null,
    val summaryState: String? = null,
    val alreadyStarted: Boolean? = null,
)
