/*
 * Builds the recording detail page from the recording's screen state, the playback state and a
 * page state that holds UI choices such as the open section, the scrub position, the mind-map
 * selection and which dialogs are open. RecordingDetailContent chooses not-found, error, loading
 * or the loaded body, then draws the manual-start sheet, the re-summarize dialog and the
 * full-screen mind map over it. RecordingDetailBody shows the header, playback, marks and section
 * switch, then hands off to OverviewSection or TranscriptSection. User intent leaves only through
 * the actions callbacks, and each dialog clears its own flag before it calls its action.
 */
package ai.ralvolia.feature.recordings.detail

import ai.ralvolia.appcore.ManualRecordingProcessingState
import ai.ralvolia.appcore.RecordingDetailModel
import ai.ralvolia.appcore.TranscriptSpeakerBlock
import ai.ralvolia.designsystem.InlineNotice
import ai.ralvolia.designsystem.NoticeTone
import ai.ralvolia.designsystem.QuietCard
import ai.ralvolia.designsystem.RalvoliaLayout
import ai.ralvolia.designsystem.RalvoliaSpacing
import ai.ralvolia.designsystem.RalvoliaTextStyles
import ai.ralvolia.designsystem.RalvoliaTheme
import ai.ralvolia.designsystem.StatusBadge
import ai.ralvolia.feature.recordings.R
import ai.ralvolia.network.models.GeneratedActionItem
import ai.ralvolia.network.models.SummaryMindMap
import ai.ralvolia.network.models.TrackActionItemRequest
import ai.ralvolia.network.models.TranscriptResponse
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties

/**
 * The recording detail page: the playback card, the manual-processing cards, then either the
 * summary, mind map and action items or the transcript, with the confirmation sheets on top.
 */
@Composable
internal fun RecordingDetailContent(
    state: RecordingDetailUiState,
    playbackState: PlaybackUiState,
    pageState: RecordingDetailPageState,
    actions: RecordingDetailActions,
    modifier: Modifier = Modifier,
) {
    val colors = RalvoliaTheme.colors
    val transcript = state.transcript
    // Selection and expansion belong to one mind-map revision. Synced while composing, before the
    // map, so its one-time fit sees the expanded root.
    remember(state.mindMap) { pageState.syncMindMap(state.mindMap) }
    // One vertically scrolling column holds the page; the dialogs and the full-screen map are
    // composed after it, outside the scroll.
    Column(
        modifier = modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = RalvoliaLayout.pageHorizontalInset)
            .padding(bottom = RalvoliaSpacing.xl),
        verticalArrangement = Arrangement.spacedBy(RalvoliaSpacing.md),
    ) {
        // The back action shows whatever the load state is.
        TextAction(stringResource(ai.ralvolia.designsystem.R.string.common_back), actions.onBack)
        // Branches are tried in order: not-found wins over everything, and an error replaces the
        // page only while no transcript has loaded. A missing transcript without an error means
        // the page is still loading. Once a transcript exists, a later error shows inside the body
        // instead.
        when {
            state.notFound -> Text(
                stringResource(R.string.recordings_detail_not_found),
                color = colors.contentSecondary,
                style = RalvoliaTextStyles.body,
            )
            transcript == null && state.hasError -> InlineNotice(
                message = stringResource(R.string.recordings_detail_load_error),
                tone = NoticeTone.Error,
                onRetry = actions.onReload,
            )
            // Neither data nor an error yet, so an indeterminate spinner sits beside the loading
            // text.
            transcript == null -> Row(
                horizontalArrangement = Arrangement.spacedBy(RalvoliaSpacing.md),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                CircularProgressIndicator(Modifier.size(20.dp), color = colors.contentSecondary, strokeWidth = 2.dp)
                Text(stringResource(R.string.recordings_detail_loading), color = colors.contentSecondary, style = RalvoliaTextStyles.body)
            }
            else -> RecordingDetailBody(transcript, state, playbackState, pageState, actions)
        }
    }

    // The sheet needs the transcript's title and duration, so it stays hidden until the transcript
    // loads, even if the flag is already set. Confirm clears the flag first and then asks for
    // processing to start.
    if (transcript != null && pageState.showsManualConfirmation) {
        ManualConfirmationSheet(
            title = transcript.title,
            durationSeconds = transcript.durationSeconds,
            onCancel = { pageState.showsManualConfirmation = false },
            onConfirm = {
                pageState.showsManualConfirmation = false
                actions.onStartManualProcessing()
            },
        )
    }
    // Confirm and dismiss both clear confirmsResummarize, but only confirm calls onResummarize.
    // Dismissing with back or an outside tap therefore never re-summarizes.
    if (pageState.confirmsResummarize) {
        AlertDialog(
            onDismissRequest = { pageState.confirmsResummarize = false },
            confirmButton = {
                TextButton(onClick = {
                    pageState.confirmsResummarize = false
                    actions.onResummarize()
                }) { Text(stringResource(R.string.recordings_detail_resummarize_confirm)) }
            },
            dismissButton = {
                TextButton(onClick = { pageState.confirmsResummarize = false }) {
                    Text(stringResource(ai.ralvolia.designsystem.R.string.common_cancel))
                }
            },
            title = { Text(stringResource(R.string.recordings_detail_resummarize_title)) },
            text = { Text(stringResource(R.string.recordings_detail_resummarize_message)) },
        )
    }
    // Reading mindMap into a local lets the null check carry into the dialog's content lambda.
    val mindMap = state.mindMap
    if (mindMap != null && pageState.mindMapFullScreen) {
        // Keyed on Unit, the callback runs once each time the dialog enters composition, not on
        // every recomposition; closing and reopening the dialog fires it again.
        LaunchedEffect(Unit) { actions.onMindMapFullScreenShown() }
        // usePlatformDefaultWidth = false lets the dialog span the whole window instead of the
        // platform's narrower default width.
        Dialog(
            onDismissRequest = { pageState.mindMapFullScreen = false },
            properties = DialogProperties(usePlatformDefaultWidth = false),
        ) {
            Column(
                Modifier
                    .fillMaxSize()
                    .background(colors.background)
                    .padding(RalvoliaSpacing.md),
                verticalArrangement = Arrangement.spacedBy(RalvoliaSpacing.sm),
            ) {
                TextAction(stringResource(ai.ralvolia.designsystem.R.string.common_close), { pageState.mindMapFullScreen = false })
                // weight(1f) gives the map all the height left under the close action.
                MindMapPanel(mindMap, state, pageState, actions, fullScreen = true, modifier = Modifier.weight(1f))
            }
        }
    }
}

/**
 * The loaded page, in order: title, duration and status, a reload notice, playback, marks, the
 * manual-processing card, the retry action, the section switch and the open section.
 */
@Composable
private fun RecordingDetailBody(
    transcript: TranscriptResponse,
    state: RecordingDetailUiState,
    playbackState: PlaybackUiState,
    pageState: RecordingDetailPageState,
    actions: RecordingDetailActions,
) {
    val colors = RalvoliaTheme.colors
    // The transcript state falls back to status when transcriptState is null, and a summary counts
    // as present only when its text is not blank.
    val status = detailStatus(
        transcript.transcriptState ?: transcript.status,
        transcript.summaryState,
        !transcript.summaryText.isNullOrBlank(),
        state.manualProcessingState,
        state.manualSubmissionState,
    )
    // A null or blank title shows the untitled string.
    Text(
        transcript.title?.takeIf { it.isNotBlank() } ?: stringResource(R.string.recordings_detail_untitled),
        modifier = Modifier.semantics { heading() },
        color = colors.contentPrimary,
        style = RalvoliaTextStyles.detailTitle,
    )
    Row(horizontalArrangement = Arrangement.spacedBy(RalvoliaSpacing.sm), verticalAlignment = Alignment.CenterVertically) {
        Text(DetailFormat.duration(transcript.durationSeconds), color = colors.contentSecondary, style = RalvoliaTextStyles.secondary)
        StatusBadge(text = stringResource(status.title), tone = status.tone)
    }
    // A later error over a loaded recording keeps the page and offers a reload.
    if (state.hasError) {
        // Warning tone here, where the loaded content stays below the notice, unlike the Error
        // tone of the top-level branch that replaces the page.
        InlineNotice(
            message = stringResource(R.string.recordings_detail_load_error),
            tone = NoticeTone.Warning,
            onRetry = actions.onReload,
        )
    }
    // While the user drags, scrubPositionMs overrides the shown position. On release the seek
    // starts, and the position is cleared only in the seek's completion callback, so the slider
    // does not jump back to the old position while the seek runs. A release with no scrub position
    // does nothing.
    PlaybackCard(
        transcript = transcript,
        playback = playbackState,
        isOnline = state.isOnline,
        scrubPositionMs = pageState.scrubPositionMs,
        onScrub = { pageState.scrubPositionMs = it },
        onScrubFinished = {
            // The scrub position shows until the seek is done.
            pageState.scrubPositionMs?.let { target -> actions.onSeek(target) { pageState.scrubPositionMs = null } }
        },
        actions = actions,
    )
    if (state.markedSeconds.isNotEmpty()) {
        Row(horizontalArrangement = Arrangement.spacedBy(RalvoliaSpacing.sm), verticalAlignment = Alignment.CenterVertically) {
            Text(stringResource(R.string.recordings_detail_marks), color = colors.contentSecondary, style = RalvoliaTextStyles.secondary)
            // Marks are whole seconds; each is labelled and sought in milliseconds, e.g. 75
            // becomes 75_000 ms, labelled "1:15". The seek's completion callback does nothing
            // here.
            state.markedSeconds.forEach { second ->
                TextAction(DetailFormat.elapsedMs(second * 1_000L), { actions.onSeek(second * 1_000L) {} })
            }
        }
    }
    if (state.showsManualProcessingExperience) {
        // The card's start request only opens the confirmation sheet; processing starts from the
        // sheet's confirm in RecordingDetailContent.
        ManualProcessingCard(state, onRequestStart = { pageState.showsManualConfirmation = true }, actions = actions)
    }
    // Same fallback as for the status badge: transcriptState, else status.
    val transcriptState = transcript.transcriptState ?: transcript.status
    // A recording waiting for a manual start is started through its card, not retried.
    if ((transcriptState == "failed" || transcriptState == "uploaded") && state.manualProcessingState !is ManualRecordingProcessingState.Required) {
        // Disabled offline and while a transcription request is already running, so repeated taps
        // cannot send another request.
        TextAction(
            stringResource(R.string.recordings_detail_retry_transcription),
            actions.onRetryTranscription,
            enabled = state.isOnline && !state.isRequestingTranscription,
        )
    }
    Row(horizontalArrangement = Arrangement.spacedBy(RalvoliaSpacing.md)) {
        // One action per section, in enum order, with the open one in bold. A tap only sets
        // pageState.section, which the when below reads.
        DetailSection.entries.forEach { section ->
            TextAction(
                stringResource(if (section == DetailSection.Overview) R.string.recordings_detail_section_overview else R.string.recordings_detail_section_transcript),
                { pageState.section = section },
                weight = if (pageState.section == section) FontWeight.Bold else FontWeight.Normal,
            )
        }
    }
    // The when covers every DetailSection, so a new section will not compile until it gets a
    // branch here.
    when (pageState.section) {
        DetailSection.Overview -> OverviewSection(transcript, state, pageState, actions)
        DetailSection.Transcript -> TranscriptSection(transcript, state, actions)
    }
}

@Composable
private fun OverviewSection(
    transcript: TranscriptResponse,
    state: RecordingDetailUiState,
    pageState: RecordingDetailPageState,
    actions: RecordingDetailActions,
) {
    val colors = RalvoliaTheme.colors
    QuietCard {
        Text(stringResource(R.string.recordings_detail_summary_title), color = colors.contentPrimary, style = RalvoliaTextStyles.cardTitle)
        val summary = transcript.summaryText
        if (summary.isNullOrBlank()) {
            Text(stringResource(R.string.recordings_detail_summary_empty), color = colors.contentSecondary, style = RalvoliaTextStyles.body)
        } else {
            // Collapsed, the summary is cut to six lines; expanded, it has no line limit. The
            // more/less toggle below flips summaryExpanded and exists only when there is a
            // summary.
            Text(
                summary,
                color = colors.contentPrimary,
                style = DetailTextStyles.body,
                maxLines = if (pageState.summaryExpanded) Int.MAX_VALUE else 6,
            )
            TextAction(
                stringResource(if (pageState.summaryExpanded) R.string.recordings_detail_summary_less else R.string.recordings_detail_summary_more),
                { pageState.summaryExpanded = !pageState.summaryExpanded },
            )
        }
        // This only opens the confirmation; the request is sent from the dialog in
        // RecordingDetailContent. It needs both canResummarize and a connection.
        TextAction(
            stringResource(R.string.recordings_detail_resummarize),
            { pageState.confirmsResummarize = true },
            enabled = state.canResummarize && state.isOnline,
        )
        val resummarize = state.resummarizeState
        // Each failure kind has its own message. The when over the enum is exhaustive, so a new
        // kind will not compile without one.
        if (resummarize is RecordingDetailModel.ResummarizeState.Failed) {
            Text(
                stringResource(
                    when (resummarize.failure) {
                        RecordingDetailModel.ResummarizeFailure.OFFLINE -> R.string.recordings_detail_resummarize_offline
                        RecordingDetailModel.ResummarizeFailure.RATE_LIMITED -> R.string.recordings_detail_resummarize_rate_limited
                        RecordingDetailModel.ResummarizeFailure.NOT_READY -> R.string.recordings_detail_resummarize_not_ready
                        RecordingDetailModel.ResummarizeFailure.RETRYABLE -> R.string.recordings_detail_resummarize_failed
                    },
                ),
                color = colors.danger,
                style = DetailTextStyles.footnote,
            )
        }
    }
    // The mind-map card appears only when the state has a map. Its full-screen action sets the
    // flag that RecordingDetailContent checks before opening the dialog.
    state.mindMap?.let { mindMap ->
        QuietCard {
            MindMapPanel(mindMap, state, pageState, actions, fullScreen = false)
            TextAction(stringResource(R.string.recordings_detail_mindmap_full_screen), { pageState.mindMapFullScreen = true })
        }
    }
    if (state.actionItems.isNotEmpty()) {
        QuietCard {
            Text(stringResource(R.string.recordings_detail_action_items), color = colors.contentPrimary, style = RalvoliaTextStyles.cardTitle)
            state.actionItems.forEach { item ->
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // weight(1f) lets the item text wrap and keeps the track control at the row's
                    // end.
                    Text(item.text, Modifier.weight(1f), color = colors.contentPrimary, style = RalvoliaTextStyles.body)
                    TrackAction(item, state, actions)
                }
            }
        }
    }
}

/** The mind map, and under it the selected point with its source and its action item. */
@Composable
private fun MindMapPanel(
    mindMap: SummaryMindMap,
    state: RecordingDetailUiState,
    pageState: RecordingDetailPageState,
    actions: RecordingDetailActions,
    fullScreen: Boolean,
    modifier: Modifier = Modifier,
) {
    val colors = RalvoliaTheme.colors
    Column(modifier, verticalArrangement = Arrangement.spacedBy(RalvoliaSpacing.sm)) {
        // Selecting a node stores its id and, when the id resolves in this map, asks for the
        // node's source. Expansion is shared by the inline and full-screen views, while each view
        // keeps its own outline flag on pageState.
        RecordingMindMap(
            document = mindMap,
            selectedNodeId = pageState.selectedNodeId,
            onSelectNode = { id ->
                pageState.selectedNodeId = id
                mindMap.node(id)?.let(actions.onRevealSource)
            },
            expandedNodeIds = pageState.expandedNodeIds,
            onExpandedChange = { pageState.expandedNodeIds = it },
            showsOutline = if (fullScreen) pageState.fullScreenOutline else pageState.inlineOutline,
            onShowsOutlineChange = { if (fullScreen) pageState.fullScreenOutline = it else pageState.inlineOutline = it },
            fullScreen = fullScreen,
            modifier = if (fullScreen) Modifier.weight(1f) else Modifier,
        )
        // With no selection, or an id not found in this map, the panel ends after the map.
        val node = mindMap.node(pageState.selectedNodeId) ?: return@Column
        Text(node.title, color = colors.contentPrimary, style = RalvoliaTextStyles.cardTitle)
        node.detail?.let { Text(it, color = colors.contentSecondary, style = DetailTextStyles.footnote) }
        val excerpt = state.sourceExcerpt
        // A loaded excerpt wins over any lookup state. With no excerpt and a lookup state other
        // than LOADING or UNAVAILABLE, nothing shows here.
        when {
            excerpt != null -> {
                Text("“${excerpt.text}”", color = colors.contentSecondary, style = DetailTextStyles.callout)
                // Playback starts at the excerpt's start, labelled as elapsed time, e.g. 61_900 ms
                // reads "1:01".
                TextAction(
                    stringResource(R.string.recordings_detail_source_play, DetailFormat.elapsedMs(excerpt.startMs)),
                    { actions.onPlaySource(excerpt.startMs) },
                )
            }
            state.sourceLookupState == RecordingDetailModel.SourceLookupState.LOADING ->
                Text(stringResource(R.string.recordings_detail_source_loading), color = colors.contentSecondary, style = DetailTextStyles.footnote)
            state.sourceLookupState == RecordingDetailModel.SourceLookupState.UNAVAILABLE ->
                Text(stringResource(R.string.recordings_detail_source_unavailable), color = colors.contentSecondary, style = DetailTextStyles.footnote)
        }
        // A track control appears only for a node that has an action item.
        state.actionItem(node)?.let { item -> TrackAction(item, state, actions) }
    }
}

/**
 * A tracked item shows a label in place of its button; otherwise the user gets a track button.
 */
@Composable
private fun TrackAction(
    item: GeneratedActionItem,
    state: RecordingDetailUiState,
    actions: RecordingDetailActions,
) {
    if (state.isTracked(item)) {
        Text(stringResource(R.string.recordings_detail_action_tracked), color = RalvoliaTheme.colors.success, style = DetailTextStyles.footnote)
    } else {
        // In-flight tracks are keyed by TrackActionItemRequest.stableKey of the item text, so the
        // button stays off while that key is in trackingKeys, and also while offline.
        TextAction(
            stringResource(R.string.recordings_detail_action_track),
            { actions.onTrack(item) },
            // A track already in flight keeps its button off.
            enabled = state.isOnline && TrackActionItemRequest.stableKey(item.text) !in state.trackingKeys,
        )
    }
}

@Composable
private fun TranscriptSection(
    transcript: TranscriptResponse,
    state: RecordingDetailUiState,
    actions: RecordingDetailActions,
) {
    val colors = RalvoliaTheme.colors
    // The first page loads when the section opens on a completed transcript.
    LaunchedEffect(transcript.id, state.hasMoreTranscript) {
        // The effect runs again when the transcript id or hasMoreTranscript changes, but it loads
        // only while nothing has loaded yet. Later pages come only from the more action below.
        if (state.hasMoreTranscript && state.transcriptText.isEmpty() && state.transcriptSegments.isEmpty()) {
            actions.onLoadMoreTranscript()
        }
    }
    QuietCard {
        when {
            // Speaker blocks win over plain text. The empty notice shows only once loading has
            // ended, so a first load shows just the spinner.
            state.speakerBlocks.isNotEmpty() -> state.speakerBlocks.forEach { block ->
                transcriptSpeakerBlock(block, transcript, state)()
            }
            state.transcriptText.isNotEmpty() ->
                Text(state.transcriptText, color = colors.contentPrimary, style = DetailTextStyles.body)
            !state.isTranscriptLoading ->
                Text(stringResource(R.string.recordings_detail_transcript_empty), color = colors.contentSecondary, style = RalvoliaTextStyles.body)
        }
        // The spinner and the more action never show together, so the more action cannot start a
        // second load while one is running.
        if (state.isTranscriptLoading) {
            CircularProgressIndicator(Modifier.size(20.dp), color = colors.contentSecondary, strokeWidth = 2.dp)
        } else if (state.hasMoreTranscript) {
            TextAction(stringResource(R.string.recordings_detail_transcript_more), actions.onLoadMoreTranscript)
        }
    }
}

/** One speaker's run of transcript text under the speaker's name. */
@Composable
internal fun SpeakerBlock(block: TranscriptSpeakerBlock, name: String) {
    val colors = RalvoliaTheme.colors
    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(RalvoliaSpacing.xs)) {
        // The header is the name, a middle dot and the block's start, e.g. "Speaker 2 · 2:05" for
        // a block at 125_000 ms.
        Text(
            "$name · ${DetailFormat.elapsedMs(block.startMs)}",
            color = colors.accent,
            style = DetailTextStyles.footnote,
            fontWeight = FontWeight.SemiBold,
        )
        Text(block.text, color = colors.contentPrimary, style = DetailTextStyles.body)
    }
}

/** The server's name for a speaker, else "Speaker n" by order of first appearance. */
@Composable
internal fun speakerName(transcript: TranscriptResponse, state: RecordingDetailUiState, speaker: String): String =
    transcript.speakerMapping?.get(speaker)?.takeIf { it.isNotBlank() }
        ?: stringResource(R.string.recordings_detail_speaker, state.speakerOrdinals[speaker] ?: 1)
