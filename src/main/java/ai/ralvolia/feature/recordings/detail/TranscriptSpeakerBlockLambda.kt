package ai.ralvolia.feature.recordings.detail

import ai.ralvolia.appcore.TranscriptSpeakerBlock
import ai.ralvolia.network.models.TranscriptResponse
import androidx.compose.runtime.Composable

/**
 * Content of one transcript item: a speaker block labelled with the resolved speaker name.
 */
internal fun transcriptSpeakerBlock(
    block: TranscriptSpeakerBlock,
    transcript: TranscriptResponse,
    state: RecordingDetailUiState,
): @Composable () -> Unit = {
    SpeakerBlock(block, speakerName(transcript, state, block.speaker))
}
