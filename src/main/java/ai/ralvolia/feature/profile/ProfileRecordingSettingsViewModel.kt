package ai.ralvolia.feature.profile

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * The "Mein Profil" → Privatsphäre auto-transcription flow's state machine, as a plain
 * ViewModel. `load()` marks the state as loaded whether or not the request succeeded, with no
 * error UI of its own for a load failure.
 */
class ProfileRecordingSettingsViewModel(
  private val requests: ProfileRecordingSettingsRequests,
  scope: CoroutineScope? = null,
) : ViewModel() {

  // Defaults to `viewModelScope` when no scope is injected.
  private val scope = scope ?: viewModelScope

  private val _state = MutableStateFlow(AutoTranscribeState())
  val state: StateFlow<AutoTranscribeState> = _state.asStateFlow()

  /** Loads the current auto-transcription setting. */
  fun load() {
    scope.launch {
      try {
        val settings = requests.settings()
        // A response that omits the flag counts as enabled.
        _state.update { it.copy(isOn = settings.autoTranscribe ?: true) }
      } catch (e: CancellationException) {
        throw e
      } catch (e: Exception) {
        // A load failure is ignored; the state is still marked as loaded below.
      }
      // Skipped only on cancellation, which rethrows above. Any other outcome marks the state as
      // loaded.
      _state.update { it.copy(isLoaded = true) }
    }
  }

  /** Saves [value]; a failure sets the save-error flag. Ignored while a save is in progress. */
  fun setAutoTranscribe(value: Boolean) {
    if (_state.value.isSaving) return
    // Set before launching so that a second tap is rejected by the check above.
    _state.update { it.copy(isSaving = true) }
    scope.launch {
      try {
        val settings = requests.updateAutoTranscribe(value)
        // Falls back to the requested value when the response omits the flag.
        _state.update { it.copy(isOn = settings.autoTranscribe ?: value) }
      } catch (e: CancellationException) {
        // A cancelled save must not leave the spinner stuck.
        _state.update { it.copy(isSaving = false) }
        throw e
      } catch (e: Exception) {
        // isOn keeps its previous value, and this flag stays set until dismissError().
        _state.update { it.copy(showsError = true) }
      }
      // Runs after both success and failure.
      _state.update { it.copy(isSaving = false) }
    }
  }

  /** Dismisses the save-error alert. */
  fun dismissError() {
    _state.update { it.copy(showsError = false) }
  }
}
