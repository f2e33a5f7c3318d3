/*
 * Holds one immutable snapshot of the recording detail screen: load and connectivity flags, manual
 * processing and resummarize progress, and the paged transcript view. Its derived members read the
 * transcript's summary metadata and match action items to tracked entries and mind map nodes
 * through TrackActionItemRequest.stableKey of the item text.
 */
package ai.ralvolia.feature.recordings.detail

import ai.ralvolia.appcore.ManualRecordingProcessingReason
import ai.ralvolia.appcore.ManualRecordingProcessingState
import ai.ralvolia.appcore.RecordingDetailModel
import ai.ralvolia.appcore.TranscriptSpeakerBlock
import ai.ralvolia.network.models.GeneratedActionItem
import ai.ralvolia.network.models.SummaryMindMap
import ai.ralvolia.network.models.SummaryMindMapNode
import ai.ralvolia.network.models.TrackActionItemRequest
import ai.ralvolia.network.models.TranscriptResponse
import ai.ralvolia.network.models.TranscriptSegment

/**
 * Every field has a default, so a bare instance stands for an empty, idle screen before any
 * transcript arrives.
 */
data class RecordingDetailUiState(
    val transcript: TranscriptResponse? = null,
    val isLoading: Boolean = false,
    val notFound: Boolean = false,
    val hasError: Boolean = false,
    val isOnline: Boolean = true,
    val isActive: Boolean = false,
    val canResummarize: Boolean = false,
    val canStartManualProcessing: Boolean = false,
    val manualProcessingState: ManualRecordingProcessingState? = null,
    val manualSubmissionState: RecordingDetailModel.ManualSubmissionState = RecordingDetailModel.ManualSubmissionState.Idle,
    val isRequestingTranscription: Boolean = false,
    val resummarizeState: RecordingDetailModel.ResummarizeState = RecordingDetailModel.ResummarizeState.Idle,
    // Transcript
    val transcriptText: String = "",
    val transcriptSegments: List<TranscriptSegment> = emptyList(),
    val speakerBlocks: List<TranscriptSpeakerBlock> = emptyList(),
    val speakerOrdinals: Map<String, Int> = emptyMap(),
    val isTranscriptLoading: Boolean = false,
    val hasMoreTranscript: Boolean = false,
    val sourceExcerpt: TranscriptSegment? = null,
    val sourceLookupState: RecordingDetailModel.SourceLookupState = RecordingDetailModel.SourceLookupState.IDLE,
    val trackingKeys: Set<String> = emptySet(),
    val markedSeconds: List<Int> = emptyList(),
    val timeZone: String? = null,
) {
    val mindMap: SummaryMindMap?
        get() = transcript?.summaryMeta?.mindMap

    /**
     * Yields an empty list when the transcript, its summary metadata or its action items are null.
     */
    val actionItems: List<GeneratedActionItem>
        get() = transcript?.summaryMeta?.actionItems.orEmpty()

    /**
     * True once a processing state exists or a manual submission has left Idle, even if the
     * processing state is still null.
     */
    val showsManualProcessingExperience: Boolean
        get() = manualProcessingState != null ||
            manualSubmissionState != RecordingDetailModel.ManualSubmissionState.Idle

    /**
     * With no transcript, or no tracked map, the lookup is null and the item counts as untracked.
     */
    fun isTracked(item: GeneratedActionItem): Boolean {
        return transcript?.trackedActionItems?.get(TrackActionItemRequest.stableKey(item.text)) != null
    }

    /**
     * Nodes without a key give null; if several items have texts with the same stable key, find
     * returns the first.
     */
    fun actionItem(node: SummaryMindMapNode): GeneratedActionItem? {
        val key = node.actionItemKey ?: return null
        return actionItems.find { TrackActionItemRequest.stableKey(it.text) == key }
    }

    /**
     * Compares by equality, so any other reason or a null state gives false.
     */
    fun isLongRecordingRequired(): Boolean =
        manualProcessingState ==
            ManualRecordingProcessingState.Required(ManualRecordingProcessingReason.LongRecording)
}
