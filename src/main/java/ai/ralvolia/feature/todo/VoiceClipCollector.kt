package ai.ralvolia.feature.todo

import ai.ralvolia.appcore.AppEnvironment
import ai.ralvolia.appcore.MemoStore
import ai.ralvolia.audio.VoiceClip
import ai.ralvolia.audio.VoiceClipRecorder
import ai.ralvolia.network.models.VoiceTodo
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector

internal class VoiceClipCollector(
    private val recorder: VoiceClipRecorder,
    private val store: MemoStore,
    private val userId: String,
    private val scope: CoroutineScope,
    private val isProcessingVoice: MutableState<Boolean>,
    private val environment: AppEnvironment,
    private val voiceTodos: MutableState<List<VoiceTodo>>,
    private val errorMessage: MutableState<Int?>,
    private val showVoiceReview: MutableState<Boolean>
) : FlowCollector<VoiceClip> {
    override suspend fun emit(clip: VoiceClip) {
        // Runs before the upload call, so the clip is cleared even if upload later throws.
        recorder.clearFinishedClip()
        // The isProcessingVoice state is passed under the parameter name isProcessing.
        upload(
            store = store,
            userId = userId,
            scope = scope,
            isProcessing = isProcessingVoice,
            environment = environment,
            voiceTodos = voiceTodos,
            errorMessage = errorMessage,
            showVoiceReview = showVoiceReview,
            clip = clip
        )
    }
}
