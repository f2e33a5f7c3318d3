/*
 * One speaker's transcript text with its start and end times in milliseconds.
 */
package ai.ralvolia.appcore

data class TranscriptSpeakerBlock(
    val id: String,
    val speaker: String,
    val text: String,
    val startMs: Long,
    val endMs: Long,
)
