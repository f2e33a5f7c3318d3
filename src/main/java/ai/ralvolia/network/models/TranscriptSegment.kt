/*
 * Transcript text with a speaker and start and end times; all four fields must be present when
 * decoding.
 */
package ai.ralvolia.network.models

import kotlinx.serialization.Serializable

@Serializable
data class TranscriptSegment(
    val speaker: String,
    val text: String,
    val startMs: Long,
    val endMs: Long,
)
