/*
 * Models voice recording failures as a sealed set with fixed user-facing messages, so a `when`
 * over them can cover every case.
 */
package ai.ralvolia.audio

/**
 * Errors surfaced by voice clip recording.
 */
sealed class VoiceClipRecorderException(message: String, cause: Throwable? = null) : Exception(message, cause) {
    class PermissionDenied : VoiceClipRecorderException("Microphone permission is required for voice input.")

    /**
     * Keeps the thrown cause for exception chaining.
     */
    class FailedToStart(cause: Throwable) : VoiceClipRecorderException("Unable to start voice input.", cause)

    class NoAudioCaptured : VoiceClipRecorderException("No audio was captured. Please try again.")
}
