package ai.ralvolia.feature.profile

import ai.ralvolia.network.models.RecordingSettingsResponse

/**
 * Data access for the "Mein Profil" → Privatsphäre auto-transcription setting, injectable into
 * [ProfileRecordingSettingsViewModel].
 */
interface ProfileRecordingSettingsRequests {
  /** The current recording settings, including the auto-transcription flag. */
  suspend fun settings(): RecordingSettingsResponse

  /** Updates the auto-transcription flag, returns the persisted settings. */
  suspend fun updateAutoTranscribe(value: Boolean): RecordingSettingsResponse
}
