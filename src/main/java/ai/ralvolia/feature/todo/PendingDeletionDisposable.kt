package ai.ralvolia.feature.todo

import ai.ralvolia.appcore.AppEnvironment
import ai.ralvolia.appcore.MemoStore
import ai.ralvolia.audio.VoiceClipRecorder
import ai.ralvolia.network.models.MemoItem
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.State
import kotlinx.coroutines.launch

// On leaving the screen, stops recording and commits any deletion still waiting for undo.
internal class PendingDeletionDisposable(
    private val recorder: VoiceClipRecorder,
    private val environment: AppEnvironment,
    private val latestPendingDeletion: State<MemoItem?>,
    private val store: MemoStore,
) : DisposableEffectResult {
    override fun dispose() {
        recorder.cancel()
        // The State is read at dispose time, so the memo pending at disposal is the one committed;
        // launching is needed because dispose cannot suspend.
        latestPendingDeletion.value?.let { memo ->
            environment.scope.launch { commitPendingDeletion(store, memo, environment) }
        }
    }
}
