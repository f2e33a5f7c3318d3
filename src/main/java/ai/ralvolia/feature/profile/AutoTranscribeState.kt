package ai.ralvolia.feature.profile

/** UI state for the automatic transcription switch. */
data class AutoTranscribeState(
  /** The on/off value. */
  val isOn: Boolean = true,
  /** True once the settings have loaded. */
  val isLoaded: Boolean = false,
  /** A save is in flight. */
  val isSaving: Boolean = false,
  /** Whether an error is shown. */
  val showsError: Boolean = false,
) {
  /** Progress shows until the value is loaded and while it is being saved. */
  val showsProgress: Boolean
    get() = !isLoaded || isSaving
}
