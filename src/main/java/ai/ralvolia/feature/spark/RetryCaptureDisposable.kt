/*
 * Cleanup for a disposable effect that cancels the recorder and deletes the file of the latest
 * retained clip.
 */
package ai.ralvolia.feature.spark

import ai.ralvolia.audio.VoiceClip
import ai.ralvolia.audio.VoiceClipRecorder
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.State

private class RetryCaptureDisposable(
    private val recorder: VoiceClipRecorder,
    private val latestRetryCapture: State<VoiceClip?>,
) : DisposableEffectResult {
    override fun dispose() {
        recorder.cancel()
        // When no clip is held, nothing is deleted.
        latestRetryCapture.value?.file?.delete()
    }
}
