/*
 * Runs a recordings export flow inside one modal bottom sheet, which shows a builder until a task
 * id exists and then a task view for that id. The builder keeps the selection mode, the selected
 * ids or time range and a transcript flag, asks for confirmation, and then calls
 * ExportStore.create. The result becomes a new task id, a recent-authentication prompt or a
 * failure message. The task view loads the task and mirrors the store's task list, error,
 * downloading and cancelling flows, offering reload, download, share and cancel. Leaving the task
 * view stops polling and removes any downloaded file.
 */
package ai.ralvolia.feature.recordings.list

import ai.ralvolia.appcore.AppEnvironment
import ai.ralvolia.appcore.ErrorText
import ai.ralvolia.appcore.ExportCreationResult
import ai.ralvolia.appcore.ExportStore
import ai.ralvolia.appcore.RecordingMessage
import ai.ralvolia.appcore.RecordingMessageKey
import ai.ralvolia.designsystem.RalvoliaTheme
import ai.ralvolia.feature.recordings.R
import ai.ralvolia.network.models.RecordingListItem

import android.content.ActivityNotFoundException
import android.content.Context

import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import java.io.File
import java.time.Duration
import java.time.Instant
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit
import java.util.concurrent.CancellationException

import kotlinx.coroutines.launch

@Composable
/** Presents export creation first, then the status of the created export task in one bottom sheet. */
internal fun RecordingExportSheet(
    environment: AppEnvironment,
    recordings: List<RecordingListItem>,
    isOnline: Boolean,
    timeZone: String?,
    onDismiss: () -> Unit,
) {
    // The sheet opens fully expanded, with no half-height stop.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    val scope = rememberCoroutineScope()
    // The id of the created task survives configuration changes so the task screen is shown again.
    val createdTaskId = rememberSaveable { mutableStateOf<String?>(null) }
    // Hide the sheet first so the dismissal animation finishes before the caller is notified.
    val close = remember(scope, sheetState, onDismiss) {
        {
            // invokeOnCompletion calls onDismiss whether hide finishes or its coroutine is
            // cancelled, so the caller is always notified.
            scope.launch { sheetState.hide() }.invokeOnCompletion { onDismiss() }
            // Without the explicit Unit, the lambda's type would be inferred from
            // invokeOnCompletion's return value rather than () -> Unit.
            Unit
        }
    }
    // Dismissals that the sheet detects itself call onDismiss directly, while the builder's and
    // task view's buttons go through close.
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = sheetState,
        containerColor = RalvoliaTheme.colors.background,
    ) {
        val taskId = createdTaskId.value
        // Storing the id through onCreated recomposes this block, which swaps the builder for the
        // task view.
        if (taskId == null) {
            RecordingExportBuilderRoute(
                recordings = recordings,
                store = environment.exportStore,
                isOnline = isOnline,
                timeZone = timeZone,
                onCancel = close,
                onCreated = { createdTaskId.value = it },
            )
        } else {
            RecordingExportTaskRoute(
                taskId = taskId,
                store = environment.exportStore,
                errorText = environment.errorText,
                onClose = close,
            )
        }
    }
}

@Composable
private fun RecordingExportBuilderRoute(recordings: List<RecordingListItem>, store: ExportStore, isOnline: Boolean, timeZone: String?, onCancel: () -> Unit, onCreated: (String) -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val creating by store.creating.collectAsStateWithLifecycle()
    // The default range is fixed at first composition: the end is that instant and the start is
    // seven days earlier.
    val initialInstant = remember { Instant.now() }
    val mode = rememberSaveable { mutableStateOf(ExportSelectionMode.Recordings) }
    // These values use plain remember, so they reset on a configuration change, while mode and
    // includeTranscripts are restored.
    val selectedIds = remember { mutableStateOf(emptySet<String>()) }
    val rangeStart = remember { mutableStateOf(initialInstant.minus(Duration.ofDays(7))) }
    val rangeEnd = remember { mutableStateOf(initialInstant) }
    val includeTranscripts = rememberSaveable { mutableStateOf(true) }
    val isSubmitting = remember { mutableStateOf(false) }
    val showsConfirmation = remember { mutableStateOf(false) }
    val showsRecentAuthentication = remember { mutableStateOf(false) }
    val failureMessage = remember { mutableStateOf<String?>(null) }
    // The state is rebuilt on each recomposition, with a fresh Instant.now() as the current time.
    val uiState = RecordingExportBuilderUiState(recordings, mode.value, selectedIds.value, rangeStart.value, rangeEnd.value, Instant.now(), includeTranscripts.value, isSubmitting.value, creating, isOnline, timeZone, showsPlaintextRisk = showsConfirmation.value, showsRecentAuthentication = showsRecentAuthentication.value, failureMessage = failureMessage.value)
    val onModeChange = remember(mode) { { value: ExportSelectionMode -> mode.value = value } }
    val onToggle = remember {
        { id: String ->
            // At most 100 recordings can be selected for one export.
            selectedIds.value = when {
                // A selected id is always removed; once the set is full, toggling a new id leaves
                // the set unchanged.
                id in selectedIds.value -> selectedIds.value - id
                selectedIds.value.size < EXPORT_MAX_RECORDINGS -> selectedIds.value + id
                else -> selectedIds.value
            }
        }
    }
    val onStartChange = remember { { value: Instant -> rangeStart.value = value } }
    val onEndChange = remember { { value: Instant -> rangeEnd.value = value } }
    val onIncludeTranscriptsChange = remember(includeTranscripts) { { value: Boolean -> includeTranscripts.value = value } }
    val onRequestCreate = remember { { showsConfirmation.value = true } }
    // The confirmation is closed before the canCreate check, so a rejected request also dismisses
    // it.
    val onCreate = remember(uiState, scope, mode, store, recordings, includeTranscripts, onCreated, context) {
        {
            showsConfirmation.value = false
            if (!uiState.canCreate) {
                // Nothing is submitted while the current selection can't be exported.
            } else {
                isSubmitting.value = true
                scope.launch {
                    val result = when (mode.value) {
                        // Ids keep the order of the recordings list, and selected ids that are
                        // missing from that list are dropped.
                        ExportSelectionMode.Recordings -> store.create(recordings.map { it.id }.filter { it in selectedIds.value }, includeTranscripts.value)
                        // Both bounds are sent as second-precision ISO instants.
                        ExportSelectionMode.TimeRange -> store.create(exportTimestamp(rangeStart.value), exportTimestamp(rangeEnd.value), includeTranscripts.value)
                    }
                    // isSubmitting is cleared before the result is examined, so each of the three
                    // outcomes ends the submitting state.
                    isSubmitting.value = false
                    when (result) {
                        is ExportCreationResult.Created -> onCreated(result.task.id)
                        // This outcome opens the authentication prompt instead of setting a
                        // failure message.
                        ExportCreationResult.RecentAuthenticationRequired -> showsRecentAuthentication.value = true
                        is ExportCreationResult.Failed -> failureMessage.value = result.message.resolve(context)
                    }
                }
            }
            Unit
        }
    }
    val onDismissConfirmation = remember { { showsConfirmation.value = false } }
    val onDismissRecentAuthentication = remember { { showsRecentAuthentication.value = false } }
    val onDismissFailure = remember { { failureMessage.value = null } }
    RecordingExportBuilderContent(
        state = uiState,
        actions = RecordingExportBuilderActions(onCancel, onModeChange, onToggle, onStartChange, onEndChange, onIncludeTranscriptsChange, onRequestCreate, onCreate, onDismissConfirmation, onDismissRecentAuthentication, onDismissFailure),
    )
}

/**
 * Fractional seconds are dropped before ISO_INSTANT formatting, so the text is in UTC with a Z
 * suffix and no fraction part.
 */
private fun exportTimestamp(instant: Instant): String = DateTimeFormatter.ISO_INSTANT.format(instant.truncatedTo(ChronoUnit.SECONDS))

@Composable
private fun RecordingExportTaskRoute(taskId: String, store: ExportStore, errorText: ErrorText, onClose: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val tasks by store.tasks.collectAsStateWithLifecycle()
    val lastError by store.lastError.collectAsStateWithLifecycle()
    val downloadingTaskIds by store.downloadingTaskIds.collectAsStateWithLifecycle()
    val cancellingTaskIds by store.cancellingTaskIds.collectAsStateWithLifecycle()
    val downloadedFile = remember { mutableStateOf<File?>(null) }
    val cancelFailed = remember { mutableStateOf(false) }
    val downloadFailure = remember { mutableStateOf<String?>(null) }
    val shareLabel = stringResource(R.string.recordings_export_share)

    // The task is loaded on entry and again whenever taskId changes.
    LaunchedEffect(taskId) { store.load(taskId) }
    DisposableEffect(taskId) {
        // Leaving the task screen stops polling and deletes the downloaded file.
        onDispose {
            store.stopPolling(taskId)
            // The file is removed through the store before the state is cleared, so a later share
            // can't point at a deleted file.
            downloadedFile.value?.let(store::removeDownloadedFile)
            downloadedFile.value = null
        }
    }
    // snapshot stays null until the store's task list holds this id.
    val snapshot = tasks.firstOrNull { it.id == taskId }
    val uiState = RecordingExportTaskUiState(snapshot, lastError != null, taskId in downloadingTaskIds, taskId in cancellingTaskIds, downloadedFile.value != null, cancelFailed.value, downloadFailure.value)
    val onReload = remember(scope, store, taskId) {
        {
            scope.launch { store.load(taskId) }
            Unit
        }
    }
    val onDownload = remember(scope, store, taskId, errorText, context) {
        {
            scope.launch {
                try {
                    // The returned file enables sharing and is the file that onDispose removes
                    // later.
                    downloadedFile.value = store.download(taskId)
                } catch (error: CancellationException) {
                    // Cancellation is rethrown, so leaving the screen during a download isn't
                    // reported as a failure.
                    throw error
                } catch (error: Exception) {
                    // Any other exception becomes user-facing text through RecordingMessage.from
                    // and errorText.
                    downloadFailure.value = RecordingMessage.from(error, errorText).resolve(context)
                }
            }
            Unit
        }
    }
    val onShare = remember(context, shareLabel) {
        {
            // Share does nothing until a download has produced a file.
            downloadedFile.value?.let { file ->
                try {
                    RecordingExportSharing.share(context, file, shareLabel)
                } catch (_: IllegalArgumentException) {
                    downloadFailure.value = RecordingMessage.Key(RecordingMessageKey.UNEXPECTED_ERROR).resolve(context)
                } catch (_: ActivityNotFoundException) {
                    downloadFailure.value = RecordingMessage.Key(RecordingMessageKey.UNEXPECTED_ERROR).resolve(context)
                }
            }
            Unit
        }
    }
    val onCancel = remember(scope, store, taskId) {
        {
            // Clearing the flag first hides an earlier failure while the new request runs; a false
            // result from store.cancel marks it failed.
            cancelFailed.value = false
            scope.launch { cancelFailed.value = !store.cancel(taskId) }
            Unit
        }
    }
    val onDismissDownloadFailure = remember { { downloadFailure.value = null } }
    RecordingExportTaskContent(
        state = uiState,
        actions = RecordingExportTaskActions(onClose, onReload, onDownload, onShare, onCancel, onDismissDownloadFailure),
    )
}
