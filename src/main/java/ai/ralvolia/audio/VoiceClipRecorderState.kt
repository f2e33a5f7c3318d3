package ai.ralvolia.audio

import kotlin.time.Duration

/**
 * Snapshot of voice clip recording: whether a take is in progress and how long it has run.
 */
data class VoiceClipRecorderState(
    val isRecording: Boolean = false,
    val elapsed: Duration = Duration.ZERO,
)
