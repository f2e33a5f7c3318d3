package ai.ralvolia.audio

import java.io.File
import java.util.UUID

/** A finished voice recording: where it was saved and how long it is. */
data class VoiceClip(
    val id: UUID,
    val file: File,
    val durationMs: Long,
    val recordedAtEpochMs: Long,
    /** True when the recording was ended by a MediaRecorder error rather than a stop or the duration limit. */
    val interrupted: Boolean,
)
