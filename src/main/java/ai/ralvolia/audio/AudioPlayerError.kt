/*
 * Carries a playback failure's HTTP status, when known, and a message.
 */
package ai.ralvolia.audio

data class AudioPlayerError(
    val httpStatus: Int?,
    val message: String?
)
