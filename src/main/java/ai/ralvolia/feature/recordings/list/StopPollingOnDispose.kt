/*
 * A Compose effect result that stops the recording store's polling when the effect is disposed.
 */
package ai.ralvolia.feature.recordings.list

import ai.ralvolia.appcore.RecordingStore
import androidx.compose.runtime.DisposableEffectResult

class StopPollingOnDispose(
    private val store: RecordingStore,
) : DisposableEffectResult {
    override fun dispose() {
        store.stopPolling()
    }
}
