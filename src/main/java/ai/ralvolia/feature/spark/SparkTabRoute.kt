/*
 * Renders a per-user list of ideas with voice capture, editing and deleting, and keeps the list in
 * step with an idea store. SparkTabRoute waits until the store's active user matches the signed-in
 * user, then composes SparkTabScreen, which collects the store's flows into a SparkTabUiState and
 * passes callbacks to SparkTabContent. A finished recorder clip goes to organize, which uploads it
 * on the IO dispatcher and opens a review sheet with the returned drafts. On failure the clip is
 * kept as a retry capture, and the next voice tap resubmits it instead of recording. Edits,
 * deletes and reviewed saves run on environment.scope, and mutatingIds tracks which ideas have a
 * store call in flight.
 */
package ai.ralvolia.feature.spark

import ai.ralvolia.appcore.AppEnvironment
import ai.ralvolia.appcore.IdeaStore
import ai.ralvolia.audio.VoiceClip
import ai.ralvolia.audio.VoiceClipRecorder
import ai.ralvolia.audio.VoiceClipRecorderException
import ai.ralvolia.designsystem.RalvoliaTheme
import ai.ralvolia.network.models.IdeaItem
import ai.ralvolia.network.models.VoiceIdea
import ai.ralvolia.network.models.VoiceToIdeasResponse
import android.Manifest
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.only
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.WindowInsetsSides
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.SheetState
import androidx.compose.material3.SheetValue
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleEventEffect
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import java.io.File
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Clips are recorded into this subfolder of the app's cache directory, and discardCapture deletes
 * them from there by file.
 */
private const val VOICE_DIRECTORY = "spark-voice"

/**
 * Chooses between a spinner and the real screen, so the screen only starts once the store is bound
 * to the signed-in user.
 */
@Composable
fun SparkTabRoute(
    environment: AppEnvironment,
    modifier: Modifier = Modifier,
    usesGlobalShell: Boolean = true,
) {
    // With no signed-in user the return exits the composable, so nothing below is composed, not
    // even the spinner.
    val userId = environment.auth.user.collectAsStateWithLifecycle().value?.id ?: return
    // The store's active user can differ from the auth user, for example right after an account
    // switch, until the store reports the new user.
    val activeUserID by environment.ideaStore.activeUserId.collectAsStateWithLifecycle()
    val containerModifier = modifier
        .fillMaxSize()
        .background(RalvoliaTheme.colors.background)
        .windowInsetsPadding(WindowInsets.safeDrawing.only(WindowInsetsSides.Horizontal))
    // Screen state is scoped to the signed-in user.
    key(userId) {
        // The screen's effects, such as refresh, sync and the recorder, start only once the store
        // reports this user as active.
        if (activeUserID == userId) {
            SparkTabScreen(
                environment = environment,
                userId = userId,
                usesGlobalShell = usesGlobalShell,
                modifier = containerModifier,
            )
        } else {
            // Uses the same container modifier as the screen, so the spinner fills the same area
            // and background.
            Box(
                modifier = containerModifier,
                contentAlignment = Alignment.Center,
            ) {
                CircularProgressIndicator(color = RalvoliaTheme.colors.contentSecondary)
            }
        }
    }
}

@Composable
private fun SparkTabScreen(
    environment: AppEnvironment,
    userId: String,
    usesGlobalShell: Boolean,
    modifier: Modifier,
) {
    val store = environment.ideaStore
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val ideas = store.ideas.collectAsStateWithLifecycle().value
    val isLoading = store.isLoading.collectAsStateWithLifecycle().value
    val storeError = store.lastError.collectAsStateWithLifecycle().value
    val isOnline = environment.connectivity.isOnline.collectAsStateWithLifecycle().value
    // Held as a MutableState object rather than a delegated var, because updateIdea and deleteIdea
    // read and write it from coroutines after this composition has returned.
    val mutatingIds = remember { mutableStateOf(emptySet<String>()) }
    var isSyncing by remember { mutableStateOf(false) }
    var errorMessageResource by remember { mutableStateOf<Int?>(null) }
    var showPermissionAlert by remember { mutableStateOf(false) }
    var editingIdea by remember { mutableStateOf<IdeaItem?>(null) }
    var voiceIdeas by remember { mutableStateOf<List<VoiceIdea>>(emptyList()) }
    var receivedVoiceTranscript by remember { mutableStateOf("") }
    var showVoiceReview by remember { mutableStateOf(false) }
    // Also held as an object, so organize can set it before launching and check it from inside its
    // coroutine.
    val isProcessingVoice = remember { mutableStateOf(false) }
    var isRequestingPermission by remember { mutableStateOf(false) }
    val retryCapture = remember { mutableStateOf<VoiceClip?>(null) }
    // Created once per screen instance, and so once per user because of key(userId). It takes the
    // application context and the composition's coroutine scope.
    val recorder = remember {
        VoiceClipRecorder(
            context = context.applicationContext,
            outputDirectory = File(context.cacheDir, VOICE_DIRECTORY),
            scope = scope,
        )
    }
    val recorderState = recorder.state.collectAsStateWithLifecycle().value
    // hasPendingChanges is a suspend query, not a flow, so it is re-run whenever the ideas list or
    // the loading flag changes. It shows false until the first answer arrives.
    val hasPendingChanges = produceState(false, ideas, isLoading) {
        value = store.hasPendingChanges()
    }

    // Startup order: refresh first, then push pending changes only if the device is online at that
    // moment.
    LaunchedEffect(Unit) {
        store.refresh()
        if (!environment.connectivity.isOnline.value) return@LaunchedEffect
        if (store.hasPendingChanges()) store.syncPending()
    }
    // isOnline is a StateFlow, which replays its current value to a new collector. drop(1) skips
    // that value, so only later changes count, and the first effect already covers startup.
    LaunchedEffect(Unit) {
        environment.connectivity.isOnline
            .drop(1)
            .collect { online ->
                if (online) {
                    // Runs in a child coroutine so the collector keeps receiving connectivity
                    // changes while a sync is running.
                    launch { if (store.hasPendingChanges()) store.syncPending() }
                }
            }
    }
    // Each non-null clip goes to organize, which ignores it if another clip is still being
    // processed.
    LaunchedEffect(recorder) {
        recorder.finishedClip
            .filterNotNull()
            .collect { clip ->
                organize(
                    scope = scope,
                    isProcessingVoice = isProcessingVoice,
                    environment = environment,
                    userId = userId,
                    store = store,
                    retryCapture = retryCapture,
                    errorMessageResource = { errorMessageResource = it },
                    voiceIdeas = { voiceIdeas = it },
                    voiceTranscript = { receivedVoiceTranscript = it },
                    showVoiceReview = { showVoiceReview = it },
                    clip = clip,
                )
            }
    }
    // Clearing isRequestingPermission first moves the voice phase out of Starting, whatever the
    // result. A denial shows the alert that leads to app settings.
    val permissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) { granted ->
        isRequestingPermission = false
        if (granted) {
            startRecording(
                recorder = recorder,
                onNeedsPermission = { showPermissionAlert = true },
                onFailed = { errorMessageResource = R.string.spark_voice_start_failed },
            )
        } else {
            showPermissionAlert = true
        }
    }
    // Any recording in progress is cancelled when the app goes to the background.
    LifecycleEventEffect(Lifecycle.Event.ON_STOP) { recorder.cancel() }
    // The onDispose lambda is created once, so it reads the retry clip through this updated state.
    // Otherwise it would only see the value from the first composition.
    val currentRetryCapture = rememberUpdatedState(retryCapture.value)
    DisposableEffect(Unit) {
        onDispose {
            recorder.cancel()
            // When the screen leaves composition, for example on a user switch through key, the
            // clip file kept for retry is deleted.
            currentRetryCapture.value?.file?.delete()
        }
    }

    SparkTabContent(
        state = SparkTabUiState(
            ideas = ideas,
            isLoading = isLoading,
            showsPendingNotice = hasPendingChanges.value,
            showsSyncError = storeError != null,
            isOnline = isOnline,
            voicePhase = when {
                isProcessingVoice.value -> SparkVoicePhase.Processing
                recorderState.isRecording -> SparkVoicePhase.Recording
                isRequestingPermission -> SparkVoicePhase.Starting
                else -> SparkVoicePhase.Idle
            },
            hasRetryCapture = retryCapture.value != null,
            mutatingIds = mutatingIds.value,
            isRefreshing = isSyncing,
            usesGlobalShell = usesGlobalShell,
        ),
        actions = SparkTabActions(
            onRetrySync = {
                scope.launch {
                    // Only this explicit retry drives isRefreshing. The finally block resets it
                    // even if syncPending throws, so the indicator cannot stay on.
                    isSyncing = true
                    try {
                        store.syncPending()
                    } finally {
                        isSyncing = false
                    }
                }
            },
            onRefresh = { scope.launch { store.refresh() } },
            onOpen = { editingIdea = it },
            onDelete = { idea ->
                deleteIdea(
                    environment = environment,
                    mutatingIds = mutatingIds,
                    store = store,
                    errorMessageResource = { errorMessageResource = it },
                    idea = idea,
                )
            },
            onVoice = {
                toggleVoice(
                    recorder = recorder,
                    environment = environment,
                    requestPermission = {
                        isRequestingPermission = true
                        permissionLauncher.launch(Manifest.permission.RECORD_AUDIO)
                    },
                    isRequestingPermission = isRequestingPermission,
                    isProcessingVoice = isProcessingVoice,
                    retryCapture = retryCapture,
                    scope = scope,
                    userId = userId,
                    store = store,
                    errorMessageResource = { errorMessageResource = it },
                    voiceIdeas = { voiceIdeas = it },
                    voiceTranscript = { receivedVoiceTranscript = it },
                    showVoiceReview = { showVoiceReview = it },
                    showPermissionAlert = { showPermissionAlert = it },
                )
            },
            onDiscardCapture = {
                retryCapture.value?.let { capture ->
                    discardCapture(
                        retryCapture = retryCapture,
                        capture = capture,
                    )
                }
            },
        ),
        modifier = modifier,
    )

    // The edit sheet is shown while editingIdea is non-null. The draft is keyed by idea.id, so
    // opening another idea starts a fresh draft, while recompositions keep the edits.
    editingIdea?.let { idea ->
        val sheetState = rememberSparkSheetState()
        var draft by remember(idea.id) { mutableStateOf(SparkEditDraft(idea.title, idea.content)) }
        SparkSheet(sheetState = sheetState, onDismiss = { editingIdea = null }) {
            SparkEditContent(
                draft = draft,
                onDraftChange = { draft = it },
                onCancel = { hideThen(scope, sheetState) { editingIdea = null } },
                onSave = {
                    updateIdea(
                        environment = environment,
                        mutatingIds = mutatingIds,
                        store = store,
                        errorMessageResource = { errorMessageResource = it },
                        idea = idea.copy(title = draft.title, content = draft.content),
                    )
                    hideThen(scope, sheetState) { editingIdea = null }
                },
                onDelete = {
                    deleteIdea(environment, mutatingIds, store, { errorMessageResource = it }, idea)
                    hideThen(scope, sheetState) { editingIdea = null }
                },
                modifier = Modifier.fillMaxSize(),
            )
        }
    }
    if (showVoiceReview) {
        val sheetState = rememberSparkSheetState()
        // Keyed on voiceIdeas, so a new organize result replaces any edits left over from an
        // earlier review.
        var reviewedIdeas by remember(voiceIdeas) { mutableStateOf(voiceIdeas) }
        SparkSheet(sheetState = sheetState, onDismiss = { showVoiceReview = false }) {
            SparkVoiceReviewContent(
                transcript = receivedVoiceTranscript,
                drafts = reviewedIdeas,
                onDraftChange = { index, idea ->
                    reviewedIdeas = reviewedIdeas.toMutableList().also { it[index] = idea }
                },
                onCancel = { hideThen(scope, sheetState) { showVoiceReview = false } },
                onSave = {
                    saveReviewed(
                        environment = environment,
                        store = store,
                        errorMessageResource = { errorMessageResource = it },
                        ideas = reviewedIdeas.validDrafts(),
                    )
                    hideThen(scope, sheetState) { showVoiceReview = false }
                },
                modifier = Modifier.fillMaxSize(),
            )
        }
    }
    if (showPermissionAlert) {
        SparkPermissionDialog(
            onDismiss = { showPermissionAlert = false },
            onOpenSettings = {
                showPermissionAlert = false
                context.openAppSettings()
            },
        )
    }
    // Errors are shown one at a time, and a newer resource replaces one that has not been
    // dismissed yet.
    errorMessageResource?.let { resource ->
        SparkErrorDialog(
            message = stringResource(resource),
            onDismiss = { errorMessageResource = null },
        )
    }
}

/**
 * The sheet starts Hidden and is given only the Hidden and Expanded values.
 */
@Composable
private fun rememberSparkSheetState() =
    rememberBottomSheetState(SheetValue.Hidden, setOf(SheetValue.Hidden, SheetValue.Expanded))

private fun hideThen(scope: CoroutineScope, sheetState: SheetState, onHidden: () -> Unit) {
    // invokeOnCompletion also runs when the hide coroutine is cancelled, so the caller's state is
    // cleared even if the animation is interrupted.
    scope.launch { sheetState.hide() }.invokeOnCompletion { onHidden() }
}

/**
 * Uploads a clip and turns the response into drafts for review. Failures keep the clip for another
 * try.
 */
internal fun organize(
    scope: CoroutineScope,
    isProcessingVoice: MutableState<Boolean>,
    environment: AppEnvironment,
    userId: String,
    store: IdeaStore,
    retryCapture: MutableState<VoiceClip?>,
    errorMessageResource: (Int) -> Unit,
    voiceIdeas: (List<VoiceIdea>) -> Unit,
    voiceTranscript: (String) -> Unit,
    showVoiceReview: (Boolean) -> Unit,
    clip: VoiceClip,
) {
    // The flag is checked and set before launching, so a second clip or tap that arrives before
    // the coroutine starts is ignored.
    if (isProcessingVoice.value) return
    isProcessingVoice.value = true
    scope.launch {
        try {
            val response: VoiceToIdeasResponse = withContext(Dispatchers.IO) { uploadVoiceResponse(environment, clip) }
            val ideas = response.ideas
                .orEmpty()
                .validDrafts()
            // After a successful upload the flag is cleared and the clip file is deleted, whether
            // or not the results are still wanted.
            isProcessingVoice.value = false
            discardCapture(retryCapture, clip)
            // Results are dropped if the signed-in user changed while processing.
            val isStillCurrent = environment.auth.user.value?.id == userId &&
                store.activeUserId.value == userId
            if (isStillCurrent) {
                // If no drafts are left after validDrafts, an error is shown instead of an empty
                // review sheet.
                if (ideas.isEmpty()) errorMessageResource(R.string.spark_voice_no_content) else {
                    voiceIdeas(ideas)
                    voiceTranscript(response.transcript.orEmpty())
                    showVoiceReview(true)
                }
            }
        } catch (e: CancellationException) {
            // Rethrown so that cancellation, such as the screen's scope ending, is not reported as
            // a failed upload.
            throw e
        } catch (_: Exception) {
            isProcessingVoice.value = false
            val isStillCurrent = environment.auth.user.value?.id == userId &&
                store.activeUserId.value == userId
            if (isStillCurrent) {
                // Keeping the clip makes the next voice tap in toggleVoice resubmit it instead of
                // recording a new one. For a different user the clip is deleted instead.
                retryCapture.value = clip
                errorMessageResource(R.string.spark_voice_organize_failed)
            } else {
                discardCapture(retryCapture, clip)
            }
        }
    }
}

/**
 * The specific permission exception is caught before the general one, so a missing permission
 * leads to the settings alert and not the generic start error.
 */
private fun startRecording(
    recorder: VoiceClipRecorder,
    onNeedsPermission: () -> Unit,
    onFailed: () -> Unit,
) {
    try {
        recorder.start()
    } catch (_: VoiceClipRecorderException.PermissionDenied) {
        onNeedsPermission()
    } catch (_: Exception) {
        onFailed()
    }
}

private fun toggleVoice(
    recorder: VoiceClipRecorder,
    environment: AppEnvironment,
    requestPermission: () -> Unit,
    isRequestingPermission: Boolean,
    isProcessingVoice: MutableState<Boolean>,
    retryCapture: MutableState<VoiceClip?>,
    scope: CoroutineScope,
    userId: String,
    store: IdeaStore,
    errorMessageResource: (Int) -> Unit,
    voiceIdeas: (List<VoiceIdea>) -> Unit,
    voiceTranscript: (String) -> Unit,
    showVoiceReview: (Boolean) -> Unit,
    showPermissionAlert: (Boolean) -> Unit,
) {
    // Taps are ignored while a permission request or an upload is in progress.
    if (isRequestingPermission || isProcessingVoice.value) return
    if (recorder.state.value.isRecording) {
        recorder.stop()
        return
    }
    // When offline, a tap neither starts recording nor retries a kept clip.
    if (!environment.connectivity.isOnline.value) return
    // A kept clip takes priority over a new recording. The tap resubmits it and returns.
    retryCapture.value?.let { capture ->
        organize(
            scope,
            isProcessingVoice,
            environment,
            userId,
            store,
            retryCapture,
            errorMessageResource,
            voiceIdeas,
            voiceTranscript,
            showVoiceReview,
            capture,
        )
        return
    }
    // If the permission is already granted, recording starts at once. Otherwise the launcher asks,
    // and its callback starts recording.
    if (recorder.hasPermission()) {
        startRecording(recorder, { showPermissionAlert(true) }) {
            errorMessageResource(R.string.spark_voice_start_failed)
        }
    } else {
        requestPermission()
    }
}

private fun updateIdea(
    environment: AppEnvironment,
    mutatingIds: MutableState<Set<String>>,
    store: IdeaStore,
    errorMessageResource: (Int) -> Unit,
    idea: IdeaItem,
) {
    val current = mutatingIds.value
    // Marks the idea as in flight, for example going from {a} to {a, b} when b is updated.
    mutatingIds.value = current + idea.id
    // Runs on environment.scope, not the screen's scope passed elsewhere, so the store call does
    // not depend on the sheet that started it.
    environment.scope.launch {
        // Connectivity is read once when the call starts and passed to the store.
        val result = store.update(idea, environment.connectivity.isOnline.value)
        // Re-reads the current set instead of using the earlier snapshot, so only this id is
        // removed. With {a, b} in flight, finishing b leaves {a}.
        mutatingIds.value = mutatingIds.value - idea.id
        if (result == IdeaStore.MutationResult.Failed) {
            errorMessageResource(R.string.spark_save_failed)
        }
    }
}

private fun deleteIdea(
    environment: AppEnvironment,
    mutatingIds: MutableState<Set<String>>,
    store: IdeaStore,
    errorMessageResource: (Int) -> Unit,
    idea: IdeaItem,
) {
    // A second delete for an idea that already has a call in flight is ignored, for example a
    // double tap.
    if (idea.id in mutatingIds.value) return
    mutatingIds.value = mutatingIds.value + idea.id
    environment.scope.launch {
        val result = store.delete(idea, environment.connectivity.isOnline.value)
        mutatingIds.value = mutatingIds.value - idea.id
        if (result == IdeaStore.MutationResult.Failed) {
            errorMessageResource(R.string.spark_delete_failed)
        }
    }
}

private fun saveReviewed(
    environment: AppEnvironment,
    store: IdeaStore,
    errorMessageResource: (Int) -> Unit,
    ideas: List<VoiceIdea>,
) {
    if (ideas.isEmpty()) return
    environment.scope.launch {
        if (store.appendVoiceIdeas(ideas) == IdeaStore.MutationResult.Failed) {
            errorMessageResource(R.string.spark_save_failed)
        }
    }
}

private fun discardCapture(
    retryCapture: MutableState<VoiceClip?>,
    capture: VoiceClip,
) {
    // Deletes the file first. The retry slot is cleared only if it holds this same clip, so
    // discarding an older clip leaves a newer retry in place.
    capture.file.delete()
    if (retryCapture.value?.id == capture.id) {
        retryCapture.value = null
    }
}

private fun Context.openAppSettings() {
    // Opens this app's details page in system settings, and falls back to the general settings
    // screen if no activity handles that. NEW_TASK lets the intent start from a context that may
    // not be an activity.
    val settings = Intent(
        Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
        Uri.fromParts("package", packageName, null),
    ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    try {
        startActivity(settings)
    } catch (_: ActivityNotFoundException) {
        startActivity(Intent(Settings.ACTION_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }
}

@Composable
private fun SparkSheet(
    sheetState: SheetState,
    onDismiss: () -> Unit,
    content: @Composable () -> Unit,
) {
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = sheetState,
        containerColor = RalvoliaTheme.colors.background,
    ) {
        // The IME padding keeps sheet content, such as the edit fields, above the on-screen
        // keyboard.
        Box(Modifier.imePadding()) { content() }
    }
}

/**
 * Both buttons close the dialog, and the confirm button also runs onOpenSettings.
 */
@Composable
fun SparkPermissionDialog(
    onDismiss: () -> Unit,
    onOpenSettings: () -> Unit,
) {
    val colors = RalvoliaTheme.colors
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = onOpenSettings) {
                Text(
                    stringResource(R.string.spark_common_settings),
                    color = colors.accent,
                )
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) {
                Text(
                    stringResource(ai.ralvolia.designsystem.R.string.common_cancel),
                    color = colors.accent,
                )
            }
        },
        title = { Text(stringResource(R.string.spark_permission_title)) },
        text = { Text(stringResource(R.string.spark_permission_message)) },
        containerColor = colors.card,
        titleContentColor = colors.contentPrimary,
        textContentColor = colors.contentSecondary,
    )
}

/**
 * Shows the caller's resolved message under a fixed title. Both OK and outside taps call
 * onDismiss.
 */
@Composable
fun SparkErrorDialog(
    message: String,
    onDismiss: () -> Unit,
) {
    val colors = RalvoliaTheme.colors
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = onDismiss) {
                Text(
                    stringResource(ai.ralvolia.designsystem.R.string.common_ok),
                    color = colors.accent,
                )
            }
        },
        title = { Text(stringResource(R.string.spark_error_title)) },
        text = { Text(message) },
        containerColor = colors.card,
        titleContentColor = colors.contentPrimary,
        textContentColor = colors.contentSecondary,
    )
}
