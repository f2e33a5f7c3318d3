/*
 * Immutable snapshot of audio playback status; the defaults describe an unloaded, stopped player
 * at normal speed with no error.
 */
package ai.ralvolia.audio

data class AudioPlayerState(
    val isLoaded: Boolean = false,
    val isPlaying: Boolean = false,
    val isBuffering: Boolean = false,
    val positionMs: Long = 0,
    val durationMs: Long = 0,
    val playbackRate: Float = 1f,
    val error: AudioPlayerError? = null,
)
