/*
 * Serializable page of transcript text with paging counters; when decoding, ok and transcriptState
 * become null if absent, and every other field must be present.
 */
package ai.ralvolia.network.models

import kotlinx.serialization.Serializable

@Serializable
data class TranscriptPageResponse(
    val ok: Boolean? = null,
    val id: String,
    val transcriptState: String? = null,
    val text: String,
    val offset: Int,
    val nextOffset: Int,
    val total: Int,
    val hasMore: Boolean,
)
