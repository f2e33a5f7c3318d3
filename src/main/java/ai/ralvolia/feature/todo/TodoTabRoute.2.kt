package ai.ralvolia.feature.todo

import ai.ralvolia.appcore.AppEnvironment
import ai.ralvolia.audio.VoiceClipRecorder
import ai.ralvolia.designsystem.SparkShower
import ai.ralvolia.network.models.MemoItem
import ai.ralvolia.network.models.MemoType
import ai.ralvolia.network.models.TodoPriority
import ai.ralvolia.network.models.VoiceTodo
import android.Manifest
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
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
import java.util.UUID
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.launch

// Focus session states in which a new focus session cannot be started.
private val FocusBusyStates: Set<String> = setOf(
    "focused", "ready_for_break", "on_break", "ready_for_focus"
)

@Composable
private fun TodoTabScreen(
    environment: AppEnvironment,
    userId: String,
    onStartFocus: (String) -> Unit,
    usesGlobalShell: Boolean,
    modifier: Modifier
) {
    val memoStore = environment.memoStore
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val items by memoStore.memos.collectAsStateWithLifecycle()
    val isLoading by memoStore.isLoading.collectAsStateWithLifecycle()
    val mutationError by memoStore.lastError.collectAsStateWithLifecycle()
    val isOnline by environment.connectivity.isOnline.collectAsStateWithLifecycle()
    val focusSession by environment.focusStore.session.collectAsStateWithLifecycle()
    // Starts false and is recomputed from the store whenever items, connectivity or the loading
    // flag change.
    val hasPendingStoreChanges by produceState(false, items, isOnline, isLoading) {
        value = memoStore.hasPendingChanges()
    }
    var hasOfflineMutation by remember { mutableStateOf(false) }
    var hasPendingOfflineDeletion by remember { mutableStateOf(false) }
    var selectedPriorities by remember { mutableStateOf(setOf<TodoPriority>()) }
    var isFilterExpanded by remember { mutableStateOf(false) }
    var pendingDeletion by remember { mutableStateOf<MemoItem?>(null) }
    var undoJob by remember { mutableStateOf<Job?>(null) }
    var mutatingIds by remember { mutableStateOf(setOf<String>()) }
    var isSyncing by remember { mutableStateOf(false) }
    var celebrationTrigger by remember { mutableIntStateOf(0) }
    var errorMessage by remember { mutableStateOf<Int?>(null) }
    var showingVoicePermissionAlert by remember { mutableStateOf(false) }
    var showingEditSheet by remember { mutableStateOf(false) }
    var editingItem by remember { mutableStateOf<MemoItem?>(null) }
    var voiceTodos by remember { mutableStateOf(listOf<VoiceTodo>()) }
    var showingVoiceReviewSheet by remember { mutableStateOf(false) }
    var isProcessingVoice by remember { mutableStateOf(false) }
    var isRequestingMicAccess by remember { mutableStateOf(false) }
    val recorder = remember {
        VoiceClipRecorder(
            context.applicationContext,
            File(context.cacheDir, "todo-voice"),
            scope
        )
    }
    val recorderState by recorder.state.collectAsStateWithLifecycle()
    LaunchedEffect(Unit) {
        memoStore.refresh()
        if (!environment.connectivity.isOnline.value) return@LaunchedEffect
        val uploaded = memoStore.syncPending()
        // A successful upload means nothing is left pending. Otherwise the store is asked again,
        // because only part of the work may remain.
        hasOfflineMutation = if (uploaded) false else memoStore.hasPendingChanges()
    }
    LaunchedEffect(Unit) {
        // Skip the current value and react only to later connectivity changes.
        environment.connectivity.isOnline.drop(1).collect { available ->
            if (!available) return@collect
            memoStore.refresh()
            val uploaded = memoStore.syncPending()
            // The offline-deletion flag is cleared only when the upload succeeded, so a failed
            // upload keeps it set.
            if (uploaded && hasPendingOfflineDeletion) {
                hasPendingOfflineDeletion = false
            }
            hasOfflineMutation = if (uploaded) false else memoStore.hasPendingChanges()
            errorMessage = if (uploaded) {
                null
            } else {
                R.string.todo_load_failed
            }
        }
    }
    // The dispose callback is registered once, so it reads pendingDeletion through this updated
    // state; reading the variable directly would always see the value from the first composition,
    // which is null.
    val latestPendingDeletion by rememberUpdatedState(pendingDeletion)
    DisposableEffect(Unit) {
        onDispose {
            // The recorder is released when this screen leaves composition.
            recorder.release()
            if (
                latestPendingDeletion != null &&
                !environment.connectivity.isOnline.value
            ) {
                scope.launch { memoStore.syncPending() }
            }
        }
    }
    LaunchedEffect(recorder) {
        recorder.finishedClip.filterNotNull().collect { clipUri ->
            recorder.consumeFile(clipUri)
            isProcessingVoice = true
            if (!environment.connectivity.isOnline.value) {
                runCatching {
                    memoStore.createVoiceTodo(
                        todoId = UUID.randomUUID().toString(),
                        audioUri = clipUri
                    )
                }
                    .onFailure { errorMessage = R.string.todo_load_failed }
                isProcessingVoice = false
                return@collect
            }
            runCatching { memoStore.uploadVoiceClip(clipUri) }
                .onSuccess { memo -> voiceTodos = voiceTodos + voiceTodoFrom(memo, userId) }
                .onFailure { errorMessage = R.string.todo_voice_processing_failed }
            // This filter also drops blank entries left from earlier clips. The sheet opens only
            // if something remains.
            voiceTodos = voiceTodos.filter { it.title.isNotBlank() }
            isProcessingVoice = false
            if (voiceTodos.isNotEmpty()) showingVoiceReviewSheet = true
        }
    }

    fun startRecording() {
        try {
            recorder.start()
        } catch (_: IllegalStateException) {
            showingVoicePermissionAlert = true
        }
    }

    val onVoicePermissionResult = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { granted ->
        isRequestingMicAccess = false
        if (granted) {
            startRecording()
        } else {
            showingVoicePermissionAlert = true
        }
    }
    // Recording is cancelled when the screen stops, so it cannot keep running in the background.
    LifecycleEventEffect(Lifecycle.Event.ON_STOP) { recorder.cancel() }
    val uiState = TodoTabUiState(
        memos = items,
        isLoading = isLoading,
        hasPendingChanges = hasOfflineMutation || (!isOnline && hasPendingStoreChanges),
        hasError = mutationError != null,
        selectedPriorities = selectedPriorities,
        isFilterExpanded = isFilterExpanded,
        pendingDeletionItemId = pendingDeletion?.id,
        mutatingIds = mutatingIds,
        voicePhase = when {
            // Processing wins over Recording, which wins over Starting. A clip being uploaded
            // therefore never shows as recording.
            isProcessingVoice -> TodoVoicePhase.Processing
            recorderState.isRecording -> TodoVoicePhase.Recording
            isRequestingMicAccess -> TodoVoicePhase.Starting
            else -> TodoVoicePhase.Idle
        },
        canStartFocus = focusSession?.state !in FocusBusyStates,
        isSyncing = isSyncing,
        usesGlobalShell = usesGlobalShell
    )

    fun toggleDone(item: MemoItem) {
        if (item.isDeleted == true) return
        scope.launch {
            mutatingIds = mutatingIds + item.id
            // The celebration runs only when an item is marked done. A null isDone does not
            // trigger it.
            if (item.isDone == false) {
                celebrationTrigger++
            }
            runCatching { memoStore.toggleDone(item.id) }
                .onSuccess {
                    // Setting the flag from connectivity means a later online mutation clears a
                    // flag an earlier offline mutation set.
                    hasOfflineMutation = !environment.connectivity.isOnline.value
                }
                .onFailure {
                    errorMessage = R.string.todo_load_failed
                }
            mutatingIds = mutatingIds - item.id
        }
    }

    fun beginDeletion(item: MemoItem) {
        // Only one deletion can sit in its undo window at a time. A second request is ignored
        // until the first is finalized or undone.
        if (item.isDeleted == true || pendingDeletion != null) return
        scope.launch {
            mutatingIds = mutatingIds + item.id
            runCatching { memoStore.softDelete(item.id) }
                .onSuccess {
                    if (!environment.connectivity.isOnline.value) {
                        hasPendingOfflineDeletion = true
                        hasOfflineMutation = true
                    }
                    pendingDeletion = item
                    undoJob?.cancel()
                    // Soft delete first, then hard delete after a 5 second undo window.
                    // pendingDeletion is cleared whether or not the hard delete succeeds.
                    undoJob = scope.launch {
                        delay(5_000)
                        runCatching { memoStore.delete(item.id) }
                            .onSuccess {
                                // Once an offline deletion is hard deleted, the badge follows what
                                // the store still holds rather than being cleared outright.
                                if (hasPendingOfflineDeletion) {
                                    hasPendingOfflineDeletion = false
                                    hasOfflineMutation = memoStore.hasPendingChanges()
                                }
                            }
                            .onFailure {
                                errorMessage = R.string.todo_load_failed
                            }
                        pendingDeletion = null
                    }
                }
                .onFailure { errorMessage = R.string.todo_load_failed }
            mutatingIds = mutatingIds - item.id
        }
    }

    fun setPriority(item: MemoItem, priority: TodoPriority) {
        if (item.isDeleted == true) return
        scope.launch {
            mutatingIds = mutatingIds + item.id
            runCatching { memoStore.setPriority(item.id, priority) }
                .onSuccess {
                    hasOfflineMutation = !environment.connectivity.isOnline.value
                }
                .onFailure {
                    errorMessage = R.string.todo_load_failed
                }
            mutatingIds = mutatingIds - item.id
        }
    }

    fun undoDeletion() {
        val item = pendingDeletion ?: return
        // Cancelling the job before it wakes stops the hard delete. Clearing pendingDeletion right
        // away lets another deletion start.
        undoJob?.cancel()
        undoJob = null
        pendingDeletion = null
        scope.launch {
            runCatching { memoStore.undoDelete(item.id) }
                .onFailure { errorMessage = R.string.todo_load_failed }
        }
    }

    fun toggleVoice() {
        if (isProcessingVoice) return
        if (recorder.state.value.isRecording) {
            recorder.stop()
            return
        }
        // The phase shows Starting until the permission callback runs. The callback then starts
        // recording or shows the alert.
        isRequestingMicAccess = true
        onVoicePermissionResult.launch(Manifest.permission.RECORD_AUDIO)
    }

    val actions = TodoTabActions(
        retry = {
            scope.launch {
                // isSyncing only wraps retry. A plain refresh does not show the syncing state.
                isSyncing = true
                memoStore.refresh()
                isSyncing = false
            }
        },
        refresh = {
            scope.launch {
                memoStore.refresh()
            }
        },
        addItem = { showingEditSheet = true },
        editItem = { editingItem = it },
        toggleDone = ::toggleDone,
        requestDeletion = ::beginDeletion,
        setPriority = ::setPriority,
        togglePriorityFilter = { priority ->
            selectedPriorities = if (priority in selectedPriorities) {
                selectedPriorities - priority
            } else {
                selectedPriorities + priority
            }
        },
        toggleFilters = { isFilterExpanded = !isFilterExpanded },
        undoDeletion = ::undoDeletion,
        toggleVoice = ::toggleVoice,
        startFocus = onStartFocus
    )
    Box(modifier = modifier, contentAlignment = Alignment.TopStart) {
        TodoTabContent(
            uiState = uiState,
            actions = actions,
            modifier = Modifier.fillMaxSize()
        )
        SparkShower(
            triggerCount = celebrationTrigger,
            modifier = Modifier.fillMaxSize()
        )
    }
    if (showingEditSheet || editingItem != null) {
        val item = editingItem
        val sheetState = rememberTodoSheetState()
        // The draft is keyed on the item id, so opening a different item resets it. A new item
        // starts from the default draft.
        var draft by remember(item?.id) {
            mutableStateOf(
                item?.let { TodoEditDraft(it.title, it.content, it.todoPriority) } ?: TodoEditDraft()
            )
        }
        val dismiss = {
            showingEditSheet = false
            editingItem = null
        }
        TodoSheet(sheetState, dismiss) {
            TodoEditSheetContent(
                state = draft,
                onChange = { draft = it },
                onSave = {
                    val sourceItem = item
                    val current = draft
                    val title = current.title.trim()
                    val content = current.content?.trim()?.takeIf { it.isNotEmpty() }
                    val hasChanges = title.isNotEmpty() &&
                        (title != (sourceItem?.title?.trim().orEmpty()) ||
                            content != sourceItem?.content?.trim()?.takeIf { it.isNotEmpty() } ||
                            current.priority != sourceItem?.todoPriority)
                    if (!hasChanges) {
                        dismiss()
                        return@TodoEditSheetContent
                    }
                    scope.launch {
                        sheetState.hide()
                        val now = kotlinx.datetime.Clock.System.now().toString()
                        // Items created here get an "offline-" prefixed random id.
                        val targetId = sourceItem?.id ?: "offline-${UUID.randomUUID()}"
                        runCatching {
                            if (sourceItem == null) {
                                memoStore.createManual(
                                    MemoItem(
                                        id = targetId,
                                        type = MemoType.TODO,
                                        title = title,
                                        content = content,
                                        priority = current.priority.serverValue,
                                        isDone = false,
                                        createdAt = now
                                    )
                                )
                            } else {
                                memoStore.updateTodo(
                                    id = sourceItem.id,
                                    title = title,
                                    content = content,
                                    priority = current.priority,
                                    updatedAt = sourceItem.updatedAt ?: now
                                )
                            }
                        }.onSuccess {
                            // Both sheet flags are cleared only when the store call succeeds.
                            dismiss()
                        }
                    }
                }
            )
        }
    }
    if (showingVoiceReviewSheet) {
        val sheetState = rememberTodoSheetState()
        var selectedIds by remember(voiceTodos) { mutableStateOf(voiceTodos.map { it.id }.toSet()) }
        val dismiss = {
            showingVoiceReviewSheet = false
        }
        TodoSheet(sheetState, dismiss) {
            TodoVoiceReviewSheetContent(
                todos = voiceTodos,
                selectedIds = selectedIds,
                onToggleSelection = { id ->
                    selectedIds = if (id in selectedIds) selectedIds - id else selectedIds + id
                },
                onAdd = {
                    scope.launch {
                        sheetState.hide()
                        val selected = voiceTodos.filter { it.id in selectedIds }
                        runCatching { memoStore.createManualBatch(selected.map(VoiceTodo::toMemoItem)) }
                            .onSuccess {
                                // The list is cleared only after the batch is stored, so a failed
                                // add keeps the entries.
                                voiceTodos = emptyList()
                                dismiss()
                            }
                    }
                },
                onDiscard = {
                    dismiss()
                    voiceTodos = emptyList()
                }
            )
        }
    }
    if (showingVoicePermissionAlert) {
        val dismiss = { showingVoicePermissionAlert = false }
        val openSettings = {
            showingVoicePermissionAlert = false
            context.startActivity(
                Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).apply {
                    data = Uri.fromParts(
                        "package",
                        context.packageName,
                        null
                    )
                    // Needed when startActivity is called from a Context that is not an Activity.
                    flags = Intent.FLAG_ACTIVITY_NEW_TASK
                }
            )
        }
        TodoPermissionDialog(
            onDismiss = dismiss,
            onOpenSettings = openSettings
        )
    }
    errorMessage?.let { messageRes ->
        val message = stringResource(messageRes)
        val dismiss = { errorMessage = null }
        TodoErrorDialog(message, dismiss)
    }
}
