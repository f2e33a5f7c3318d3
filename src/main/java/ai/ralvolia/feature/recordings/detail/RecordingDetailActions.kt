package ai.ralvolia.feature.recordings.detail

import ai.ralvolia.network.models.GeneratedActionItem
import ai.ralvolia.network.models.SummaryMindMapNode

/**
 * Callback bundle for the recording detail screen.
 *
 * Every callback defaults to a no-op; the default [onSeek] invokes its completion callback immediately.
 */
class RecordingDetailActions(
    val onBack: () -> Unit = {},
    val onReload: () -> Unit = {},
    val onTogglePlayback: () -> Unit = {},
    val onSeek: (Long, () -> Unit) -> Unit = { _, done -> done() },
    val onSkip: (Long) -> Unit = {},
    val onCycleRate: () -> Unit = {},
    val onPlaySource: (Long) -> Unit = {},
    val onResummarize: () -> Unit = {},
    val onRetryTranscription: () -> Unit = {},
    val onTrack: (GeneratedActionItem) -> Unit = {},
    val onLoadMoreTranscript: () -> Unit = {},
    val onRevealSource: (SummaryMindMapNode) -> Unit = {},
    val onStartManualProcessing: () -> Unit = {},
    val onRetryManualProcessing: () -> Unit = {},
    val onOpenQuota: () -> Unit = {},
    val onMindMapFullScreenShown: () -> Unit = {},
)
