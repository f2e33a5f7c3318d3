package ai.ralvolia.feature.talk

import ai.ralvolia.audio.VoiceClip

import kotlinx.coroutines.flow.FlowCollector

private class ClipCollector(private val viewModel: TalkViewModel) : FlowCollector<VoiceClip> {
    override suspend fun emit(value: VoiceClip) {
        viewModel.recorder.clearFinishedClip()
        // Drop the previous retry recording unless it is the same file.
        viewModel.retryClip?.let { old -> if (old.file != value.file) old.file?.delete() }
        // Stored before processing so the next emit can delete this file once a newer clip
        // replaces it.
        viewModel.retryClip = value
        viewModel.process(value)
    }
}
