/*
 * Handles each clip the recorder emits by clearing the recorder's finished clip and keeping the
 * clip in retryCapture. When online, it hands the clip to organize, along with the processing
 * flag, the environment, the user id, the store and retryCapture.
 */
package ai.ralvolia.feature.spark

import ai.ralvolia.appcore.AppEnvironment
import ai.ralvolia.appcore.IdeaStore
import ai.ralvolia.audio.VoiceClip
import ai.ralvolia.audio.VoiceClipRecorder
import ai.ralvolia.network.models.VoiceIdea
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector

private class VoiceClipCollector(
    private val recorder: VoiceClipRecorder,
    private val environment: AppEnvironment,
    private val retryCapture: MutableState<VoiceClip?>,
    private val scope: CoroutineScope,
    private val isProcessingVoice: MutableState<Boolean>,
    private val userId: String,
    private val store: IdeaStore,
    private val errorMessage: MutableState<Int?>,
    private val voiceIdeas: MutableState<List<VoiceIdea>>,
    private val voiceTranscript: MutableState<String?>,
    private val showVoiceReview: MutableState<Boolean>,
) : FlowCollector<VoiceClip> {
    override suspend fun emit(clip: VoiceClip) {
        recorder.clearFinishedClip()
        // The clip is stored before the connectivity check, so an offline clip is still kept in
        // retryCapture.
        retryCapture.value = clip
        // When offline, nothing is passed to organize, and the clip stays only in retryCapture.
        if (!environment.connectivity.isOnline.value) return

        // The four lambdas let organize set the error message, the ideas, the transcript and the
        // review visibility without receiving those holders themselves.
        organize(
            scope,
            isProcessingVoice,
            environment,
            userId,
            store,
            retryCapture,
            { errorMessage.value = it },
            { voiceIdeas.value = it },
            { voiceTranscript.value = it },
            { showVoiceReview.value = it },
            clip,
        )
    }
}
