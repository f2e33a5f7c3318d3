/*
 * Builds the recording-detail screen by connecting a view model for one recording to a stateless
 * content composable. It gets the view model keyed by recording id, collects its flows plus
 * connectivity and the time zone preference as lifecycle-aware state, and combines them into two
 * immutable snapshots on each recomposition: one for the page and one for audio playback. It tells
 * the view model when the page becomes visible or hidden. When the session ends, it clears the
 * saved page state and runs the back callback. User actions are bundled into one callbacks object
 * that forwards to the view model.
 */
package ai.ralvolia.feature.recordings.detail

import ai.ralvolia.appcore.AppEnvironment
import ai.ralvolia.designsystem.RalvoliaTheme
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.compose.LifecycleStartEffect
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory

@Composable
fun RecordingDetailRoute(
    environment: AppEnvironment,
    recordingId: String,
    onBack: () -> Unit,
    onOpenQuota: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The application context is used so the view model, which can outlive the activity, never
    // holds the activity itself.
    val applicationContext = LocalContext.current.applicationContext
    // The key includes the recording id, so each recording gets its own view model in the same
    // store; without it, opening a second recording would return the first one's instance.
    val viewModel: RecordingDetailViewModel =
        viewModel(
            key = "recording-detail:$recordingId",
            factory =
                viewModelFactory {
                    // This runs only when no view model exists yet for the key, so the environment
                    // and id captured here are the ones from first creation.
                    initializer {
                        RecordingDetailViewModel(environment, recordingId, applicationContext)
                    }
                },
        )
    val detail = viewModel.model
    val transcript = detail.transcript.collectAsStateWithLifecycle()
    val isLoading = detail.isLoading.collectAsStateWithLifecycle()
    val notFound = detail.notFound.collectAsStateWithLifecycle()
    val lastError = detail.lastError.collectAsStateWithLifecycle()
    val manualSubmissionState = detail.manualSubmissionState.collectAsStateWithLifecycle()
    val isRequestingTranscription = detail.isRequestingTranscription.collectAsStateWithLifecycle()
    val resummarizeState = detail.resummarizeState.collectAsStateWithLifecycle()
    val transcriptText = detail.transcriptText.collectAsStateWithLifecycle()
    val segments = detail.transcriptSegments.collectAsStateWithLifecycle()
    val isTranscriptLoading = detail.isTranscriptLoading.collectAsStateWithLifecycle()
    val hasMoreTranscript = detail.hasMoreTranscript.collectAsStateWithLifecycle()
    val sourceExcerpt = detail.sourceExcerpt.collectAsStateWithLifecycle()
    val sourceState = detail.sourceLookupState.collectAsStateWithLifecycle()
    val isOnline = environment.connectivity.isOnline.collectAsStateWithLifecycle()
    val preference = environment.focusStore.timeZonePreference.collectAsStateWithLifecycle()
    val trackingKeys = viewModel.trackingKeys.collectAsStateWithLifecycle()
    val markedSeconds = viewModel.markedSeconds.collectAsStateWithLifecycle()
    val audio = viewModel.player.state.collectAsStateWithLifecycle()
    val isPreparingAudio = viewModel.isPreparingAudio.collectAsStateWithLifecycle()
    val audioUnavailable = viewModel.audioUnavailable.collectAsStateWithLifecycle()
    val sessionEnded = viewModel.sessionEnded.collectAsStateWithLifecycle()
    // Keying on recordingId gives a fresh page state when the id changes, while the Saver keeps it
    // across configuration changes and process recreation.
    val pageState =
        rememberSaveable(recordingId, saver = RecordingDetailPageState.Saver) {
            RecordingDetailPageState()
        }

    // onPageVisible runs on every ON_START, and onPageHidden runs on ON_STOP or when this leaves
    // composition; a new view model restarts the pair.
    LifecycleStartEffect(viewModel) {
        viewModel.onPageVisible()
        onStopOrDispose { viewModel.onPageHidden() }
    }
    // Wrapping onBack lets the effect below and the remembered actions always call the latest
    // callback without restarting or rebuilding them.
    val currentOnBack = rememberUpdatedState(onBack)
    // The effect restarts whenever the flag changes but acts only on true. Page state is cleared
    // before navigating back, so a restored screen does not reopen stale UI.
    LaunchedEffect(sessionEnded.value) {
        if (sessionEnded.value) {
            pageState.clearForSessionEnd()
            currentOnBack.value()
        }
    }
    // Blocks are re-read only when the segment list changes, not on every recomposition.
    val speakerBlocks = remember(segments.value) { detail.transcriptSpeakerBlocks }
    // For example, blocks spoken by A, B, A give the distinct speakers [A, B], and each maps to
    // its speakerOrdinal, so every speaker is looked up once.
    val speakerOrdinals =
        remember(speakerBlocks) {
            speakerBlocks.map { it.speaker }.distinct().associateWith(detail::speakerOrdinal)
        }
    val uiState =
        RecordingDetailUiState(
            transcript = transcript.value,
            isLoading = isLoading.value,
            notFound = notFound.value,
            hasError = lastError.value != null,
            isOnline = isOnline.value,
            isActive = detail.isActive,
            canResummarize = detail.canResummarize,
            canStartManualProcessing = detail.canStartManualProcessing,
            manualProcessingState = detail.manualProcessingState,
            manualSubmissionState = manualSubmissionState.value,
            isRequestingTranscription = isRequestingTranscription.value,
            resummarizeState = resummarizeState.value,
            transcriptText = transcriptText.value,
            transcriptSegments = segments.value,
            speakerBlocks = speakerBlocks,
            speakerOrdinals = speakerOrdinals,
            isTranscriptLoading = isTranscriptLoading.value,
            hasMoreTranscript = hasMoreTranscript.value,
            sourceExcerpt = sourceExcerpt.value,
            sourceLookupState = sourceState.value,
            trackingKeys = trackingKeys.value,
            markedSeconds = markedSeconds.value,
            timeZone = preference.value?.timeZone,
        )
    // Audio counts as unavailable if the view model flags it or if the player state carries any
    // error.
    val playbackUiState =
        PlaybackUiState(
            isLoaded = audio.value.isLoaded,
            isPlaying = audio.value.isPlaying,
            isBuffering = audio.value.isBuffering,
            positionMs = audio.value.positionMs,
            durationMs = audio.value.durationMs,
            playbackRate = audio.value.playbackRate,
            isPreparing = isPreparingAudio.value,
            audioUnavailable = audioUnavailable.value || audio.value.error != null,
        )
    // onOpenQuota is a remember key because it is captured directly, while onBack is not because
    // it goes through the updated-state holder.
    val actions =
        remember(viewModel, onOpenQuota) {
            RecordingDetailActions(
                onBack = { currentOnBack.value() },
                onReload = viewModel::reload,
                onTogglePlayback = viewModel::togglePlayback,
                onSeek = viewModel::seek,
                onSkip = viewModel::skip,
                onCycleRate = viewModel::cycleRate,
                onPlaySource = viewModel::playSource,
                onResummarize = viewModel::resummarize,
                onRetryTranscription = viewModel::retryTranscription,
                onTrack = viewModel::track,
                onLoadMoreTranscript = viewModel::loadMoreTranscript,
                onRevealSource = viewModel::revealSource,
                onStartManualProcessing = viewModel::startManualProcessing,
                onRetryManualProcessing = viewModel::retryManualProcessing,
                onOpenQuota = onOpenQuota,
                onMindMapFullScreenShown = { viewModel.startPollingIfNeeded() },
            )
        }
    // The background is applied before the safe-drawing padding, so the colour fills behind the
    // system bars while the content stays inset.
    RecordingDetailContent(
        state = uiState,
        playbackState = playbackUiState,
        pageState = pageState,
        actions = actions,
        modifier =
            modifier
                .background(RalvoliaTheme.colors.background)
                .windowInsetsPadding(WindowInsets.safeDrawing),
    )
}
