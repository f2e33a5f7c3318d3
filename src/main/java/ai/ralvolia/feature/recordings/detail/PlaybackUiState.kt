package ai.ralvolia.feature.recordings.detail

/** UI state of audio playback. */
data class PlaybackUiState(
    val isLoaded: Boolean = false,
    val isPlaying: Boolean = false,
    val isBuffering: Boolean = false,
    val positionMs: Long = 0L,
    val durationMs: Long = 0L,
    val playbackRate: Float = 1f,
    val isPreparing: Boolean = false,
    val audioUnavailable: Boolean = false,
)
