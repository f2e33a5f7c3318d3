/*
 * Serializable model of one page of transcript segments, carrying the offsets needed to request
 * the next page and optional speaker details.
 */
package ai.ralvolia.network.models

import kotlinx.serialization.Serializable

/**
 * Properties that default to null may be absent from the input, but decoding fails if any other
 * property is missing.
 */
@Serializable
data class TranscriptSegmentPageResponse(
    val ok: Boolean? = null,
    val id: String,
    val transcriptState: String? = null,
    val available: Boolean,
    val segments: List<TranscriptSegment>,
    val segmentOffset: Int,
    val nextSegmentOffset: Int,
    val segmentTotal: Int,
    val hasMoreSegments: Boolean,
    val speakerMapping: Map<String, String>? = null,
    val speakerCount: Int? = null,
)
