package ai.ralvolia.feature.todo

import ai.ralvolia.appcore.AppEnvironment
import ai.ralvolia.appcore.MemoStore
import ai.ralvolia.audio.VoiceClipRecorder
import ai.ralvolia.designsystem.RalvoliaTheme
import ai.ralvolia.designsystem.SparkShower
import ai.ralvolia.network.models.MemoItem
import ai.ralvolia.network.models.TodoPriority
import ai.ralvolia.network.models.VoiceTodo
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.WindowInsetsSides
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.only
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.SheetState
import androidx.compose.material3.SheetValue
import androidx.compose.material3.rememberBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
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
import kotlin.time.Duration.Companion.milliseconds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.launch

/**
 * Shows nothing while no user is signed in, and shows a spinner until the memo store reports that
 * its data belongs to this user. Only then does it compose the real screen, so one user's list is
 * never drawn under another user's session.
 */
@Composable
fun TodoTabRoute(
    environment: AppEnvironment,
    onStartFocus: (String) -> Unit,
    modifier: Modifier = Modifier,
    usesGlobalShell: Boolean = true,
) {
    val user = environment.auth.user.collectAsStateWithLifecycle().value
    val userId = user?.id
    if (userId == null) {
        // Without a signed-in user there is nothing to show.
        return
    }

    // This is the id of the user whose memos the store currently holds; it lags behind userId
    // while the store loads after a sign-in or account switch.
    val loadedOwner by environment.memoStore.activeUserId.collectAsStateWithLifecycle()
    // The spinner and the screen share one modifier, so the background and horizontal safe-drawing
    // padding stay the same when the loading state gives way to the list.
    val backgroundModifier = modifier
        .fillMaxSize()
        .background(RalvoliaTheme.colors.background)
        .windowInsetsPadding(WindowInsets.safeDrawing.only(WindowInsetsSides.Horizontal))

    // Until the memo store has loaded this user's data, show a loading indicator
    // instead of the todo screen.
    key(userId) {
        // Because of key(userId), everything remembered inside (recorder, pending deletion,
        // drafts) is thrown away and rebuilt when the user id changes, so state never leaks
        // between accounts.
        if (loadedOwner != userId) {
            Box(
                modifier = backgroundModifier,
                contentAlignment = Alignment.Center,
            ) {
                CircularProgressIndicator(color = RalvoliaTheme.colors.contentSecondary)
            }
        } else {
            TodoTabScreen(
                environment = environment,
                userId = userId,
                onStartFocus = onStartFocus,
                usesGlobalShell = usesGlobalShell,
                modifier = backgroundModifier,
            )
        }
    }
}

private const val VOICE_DIRECTORY = "todo-voice"

internal val UndoWindow = 4500.milliseconds

/**
 * canStartFocus is false while the focus session state is one of these. A null session gives a
 * null state, which is not in the set, so starting is allowed.
 */
private val FocusBusyStates = setOf("running", "paused")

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
    // This scope is cancelled when the screen leaves composition; it runs UI-bound work such as
    // sync indicators and sheet hiding.
    val scope = rememberCoroutineScope()
    val items by memoStore.memos.collectAsStateWithLifecycle()
    val isLoading by memoStore.isLoading.collectAsStateWithLifecycle()
    val mutationError by memoStore.lastError.collectAsStateWithLifecycle()
    val isOnline by environment.connectivity.isOnline.collectAsStateWithLifecycle()
    val focusSession by environment.focusStore.session.collectAsStateWithLifecycle()
    // The producer restarts whenever items, isOnline or isLoading change, so the pending flag is
    // re-queried after each list or connectivity change. It reads false until the first query
    // completes.
    val hasPendingStoreChanges by produceState(false, items, isOnline, isLoading) {
        value = memoStore.hasPendingChanges()
    }
    // Each holder is kept as a State object as well as a delegated var, because the helper
    // functions take the holder and not its current value.
    val hasOfflineMutationState = remember { mutableStateOf(false) }
    var hasOfflineMutation by hasOfflineMutationState
    val hasPendingOfflineDeletionState = remember { mutableStateOf(false) }
    var hasPendingOfflineDeletion by hasPendingOfflineDeletionState
    var collapsedPriorities by remember { mutableStateOf(setOf<TodoPriority>()) }
    var showsCompleted by remember { mutableStateOf(false) }
    val pendingDeletionState = remember { mutableStateOf<MemoItem?>(null) }
    var pendingDeletion by pendingDeletionState
    val undoJobState = remember { mutableStateOf<Job?>(null) }
    var undoJob by undoJobState
    val mutatingIdsState = remember { mutableStateOf(setOf<String>()) }
    var mutatingIds by mutatingIdsState
    var isSyncing by remember { mutableStateOf(false) }
    val celebrationTriggerState = remember { mutableIntStateOf(0) }
    var celebrationTrigger by celebrationTriggerState
    val errorMessageState = remember { mutableStateOf<Int?>(null) }
    var errorMessage by errorMessageState
    val showingVoicePermissionAlertState = remember { mutableStateOf(false) }
    var showingVoicePermissionAlert by showingVoicePermissionAlertState
    var showingEditSheet by remember { mutableStateOf(false) }
    var editingItem by remember { mutableStateOf<MemoItem?>(null) }
    val voiceTodosState = remember { mutableStateOf(listOf<VoiceTodo>()) }
    var voiceTodos by voiceTodosState
    val showingVoiceReviewSheetState = remember { mutableStateOf(false) }
    var showingVoiceReviewSheet by showingVoiceReviewSheetState
    val isProcessingVoiceState = remember { mutableStateOf(false) }
    var isProcessingVoice by isProcessingVoiceState
    val isRequestingMicAccessState = remember { mutableStateOf(false) }
    var isRequestingMicAccess by isRequestingMicAccessState
    val recorder = remember {
        VoiceClipRecorder(
            context.applicationContext,
            File(context.cacheDir, "todo-voice"),
            scope
        )
    }
    // recorderState.isRecording feeds voicePhase in the UI state below.
    val recorderState by recorder.state.collectAsStateWithLifecycle()
    // Runs once on entry: it always refreshes, but uploads queued changes only if currently
    // online. When the upload fails, the offline flag is recomputed from the store instead of
    // being left as it was.
    LaunchedEffect(Unit) {
        memoStore.refresh()
        if (!environment.connectivity.isOnline.value) return@LaunchedEffect
        val uploaded = memoStore.syncPending()
        hasOfflineMutation = if (uploaded) false else memoStore.hasPendingChanges()
    }
    // This collector lives as long as the screen. Each transition back online refreshes first and
    // then uploads queued changes.
    LaunchedEffect(Unit) {
        // Skip the current value and react only to later connectivity changes.
        environment.connectivity.isOnline.drop(1).collect { available ->
            if (!available) return@collect
            memoStore.refresh()
            val uploaded = memoStore.syncPending()
            // The offline-deletion flag is cleared only by a successful upload; a failed one
            // leaves it set for the next reconnect.
            if (uploaded && hasPendingOfflineDeletion) {
                hasPendingOfflineDeletion = false
            }
            hasOfflineMutation = if (uploaded) false else memoStore.hasPendingChanges()
            // A successful reconnect sync also clears any error already on screen, not just sync
            // errors; a failed one raises the load-failed dialog.
            errorMessage = if (uploaded) {
                null
            } else {
                R.string.todo_load_failed
            }
        }
    }
    // The effect below is keyed on Unit and built once, so it reads the deletion through this
    // updated state to see the latest value at dispose time, not the value from first composition.
    val latestPendingDeletion = rememberUpdatedState(pendingDeletion)
    // The recorder is cancelled when this screen leaves composition.
    DisposableEffect(Unit) { PendingDeletionDisposable(recorder, environment, latestPendingDeletion, memoStore) }
    // Only non-null finished clips reach the collector; the effect restarts only if the recorder
    // instance changes.
    LaunchedEffect(recorder) {
        recorder.finishedClip.filterNotNull().collect(
            VoiceClipCollector(
                recorder, memoStore, userId, scope, isProcessingVoiceState, environment,
                voiceTodosState, errorMessageState, showingVoiceReviewSheetState
            )
        )
    }

    // This local wrapper binds the screen's state holders. The inner call has more arguments, so
    // it resolves to the top-level overload rather than recursing; the wrappers below work the
    // same way.
    fun startRecording() = startRecording(recorder, showingVoicePermissionAlertState, errorMessageState)

    // The launcher always clears the starting flag first; a grant starts recording at once, and a
    // denial shows the alert that offers the settings page.
    val voicePermissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { granted ->
        isRequestingMicAccess = false
        if (granted) {
            startRecording()
        } else {
            showingVoicePermissionAlert = true
        }
    }
    // Stopping the screen, for example when the app goes to the background, cancels any recording
    // in progress.
    LifecycleEventEffect(Lifecycle.Event.ON_STOP) { recorder.cancel() }
    // This is rebuilt on every recomposition. The pending notice shows if an offline mutation was
    // recorded, or if the device is offline and the store has queued changes. For example, online
    // with queued changes and no recorded offline mutation gives false.
    val uiState = TodoTabUiState(
        memos = items,
        isLoading = isLoading,
        showsPendingNotice = hasOfflineMutation || (!isOnline && hasPendingStoreChanges),
        showsSyncError = mutationError != null,
        collapsedPriorities = collapsedPriorities,
        showsCompleted = showsCompleted,
        pendingDeletionId = pendingDeletion?.id,
        mutatingIds = mutatingIds,
        voicePhase = when {
            // Order matters here: Processing wins over Recording, which wins over Starting, so a
            // clip being processed hides a stale recording flag.
            isProcessingVoice -> TodoVoicePhase.Processing
            recorderState.isRecording -> TodoVoicePhase.Recording
            isRequestingMicAccess -> TodoVoicePhase.Starting
            else -> TodoVoicePhase.Idle
        },
        canStartFocus = focusSession?.state !in FocusBusyStates,
        isRefreshing = isSyncing,
        usesGlobalShell = usesGlobalShell
    )

    // These wrappers let the actions below use plain function references with the item as the only
    // argument.
    fun toggleDone(item: MemoItem) = toggleDone(
        environment, mutatingIdsState, pendingDeletionState, memoStore, celebrationTriggerState,
        hasOfflineMutationState, errorMessageState, item
    )

    fun beginDeletion(item: MemoItem) = beginDeletion(
        scope, pendingDeletionState, mutatingIdsState, memoStore, errorMessageState, undoJobState,
        environment, hasOfflineMutationState, hasPendingOfflineDeletionState, item
    )

    fun setPriority(item: MemoItem, priority: TodoPriority) = setPriority(
        environment, mutatingIdsState, pendingDeletionState, memoStore, hasOfflineMutationState,
        errorMessageState, item, priority
    )

    fun undoDeletion() = undoDeletion(scope, pendingDeletionState, undoJobState, memoStore, errorMessageState)

    fun toggleVoice() = toggleVoice(
        recorder, voicePermissionLauncher, isRequestingMicAccessState, isProcessingVoiceState,
        showingVoicePermissionAlertState, errorMessageState
    )

    // The list content calls these callbacks; each one changes screen state or starts store work.
    val actions = TodoTabActions(
        onRetrySync = {
            scope.launch {
                // Only the retry path drives isRefreshing; onRefresh reloads without showing the
                // indicator.
                isSyncing = true
                memoStore.refresh()
                isSyncing = false
            }
        },
        onRefresh = {
            scope.launch {
                memoStore.refresh()
            }
        },
        onAdd = { showingEditSheet = true },
        onOpen = { editingItem = it },
        onToggleDone = ::toggleDone,
        onDelete = ::beginDeletion,
        onSetPriority = ::setPriority,
        onToggleSection = { priority ->
            collapsedPriorities = if (priority in collapsedPriorities) {
                // Collapsing is a set toggle: a priority already present is removed and an absent
                // one is added.
                collapsedPriorities - priority
            } else {
                collapsedPriorities + priority
            }
        },
        onToggleCompleted = { showsCompleted = !showsCompleted },
        onUndoDelete = ::undoDeletion,
        onVoice = ::toggleVoice,
        onStartFocus = onStartFocus
    )
    // SparkShower sits above the list and receives celebrationTrigger, which toggleDone increments
    // when an unfinished item is completed.
    Box(modifier = modifier, contentAlignment = Alignment.TopStart) {
        TodoTabContent(
            state = uiState,
            actions = actions,
            modifier = Modifier.fillMaxSize()
        )
        SparkShower(
            playCount = celebrationTrigger,
            modifier = Modifier.fillMaxSize()
        )
    }
    if (showingEditSheet || editingItem != null) {
        val item = editingItem
        val sheetState = rememberTodoSheetState()
        val draft = remember(item?.id) {
            mutableStateOf(
                item?.let { TodoEditDraft(it.title, it.content, it.todoPriority) } ?: TodoEditDraft()
            )
        }
        // Dismissing clears both triggers; otherwise the sheet would reopen on the next
        // recomposition.
        val dismiss = {
            showingEditSheet = false
            editingItem = null
        }
        TodoSheet(sheetState, dismiss) {
            TodoEditSheetContent(item, draft, scope, sheetState, environment, memoStore, dismiss)
        }
    }
    if (showingVoiceReviewSheet) {
        val sheetState = rememberTodoSheetState()
        val selectedIds = remember(voiceTodos) { mutableStateOf(voiceTodos.map { it.id }.toSet()) }
        val dismiss = {
            showingVoiceReviewSheet = false
        }
        TodoSheet(sheetState, dismiss) {
            TodoVoiceReviewSheetContent(voiceTodosState, selectedIds, scope, sheetState, environment, memoStore, dismiss)
        }
    }
    // The alert can close by itself or hand over to the system app-details page for this package.
    // FLAG_ACTIVITY_NEW_TASK is added to the Intent because it is started from a plain Context.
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
                    flags = Intent.FLAG_ACTIVITY_NEW_TASK
                }
            )
        }
        TodoPermissionDialog(
            onDismiss = dismiss,
            onOpenSettings = openSettings
        )
    }
    // errorMessage holds a string resource id; dismissing the dialog sets it back to null.
    errorMessage?.let { messageRes ->
        val message = stringResource(messageRes)
        val dismiss = { errorMessage = null }
        TodoErrorDialog(message, dismiss)
    }
}

/**
 * These one-line accessors let the top-level functions read and write screen state through the
 * holders passed in.
 */
private fun currentHasOfflineChanges(state: MutableState<Boolean>): Boolean = state.value

private fun setHasOfflineChanges(state: MutableState<Boolean>, value: Boolean) {
  state.value = value
}

private fun currentPendingDelete(state: MutableState<Boolean>): Boolean = state.value

private fun setPendingDelete(state: MutableState<Boolean>, value: Boolean) {
  state.value = value
}

private fun currentPriorities(state: MutableState<Set<TodoPriority>>): Set<TodoPriority> =
  state.value

private fun currentDeleteDialogOpen(state: MutableState<Boolean>): Boolean = state.value

private fun setDeleteDialogOpen(state: MutableState<Boolean>, value: Boolean) {
  state.value = value
}

private fun currentSelectedMemo(state: MutableState<MemoItem?>): MemoItem? = state.value

private fun setSelectedMemo(state: MutableState<MemoItem?>, value: MemoItem?) {
  state.value = value
}

private fun currentActiveJob(state: MutableState<Job?>): Job? = state.value

private fun setActiveJob(state: MutableState<Job?>, value: Job?) {
  state.value = value
}

private fun currentMutatingIds(state: MutableState<Set<String>>): Set<String> =
  state.value

private fun setMutatingIds(state: MutableState<Set<String>>, value: Set<String>) {
  state.value = value
}

private fun currentFilterOpen(state: MutableState<Boolean>): Boolean = state.value

private fun setFilterOpen(state: MutableState<Boolean>, value: Boolean) {
  state.value = value
}

private fun currentCelebrationCount(state: MutableIntState): Int = state.intValue

private fun setCelebrationCount(state: MutableIntState, value: Int) {
  state.intValue = value
}

private fun currentErrorMessage(state: MutableState<Int?>): Int? = state.value

private fun setErrorMessage(state: MutableState<Int?>, value: Int?) {
  state.value = value
}

private fun currentPriorityMenuOpen(state: MutableState<Boolean>): Boolean = state.value

private fun setPriorityMenuOpen(state: MutableState<Boolean>, value: Boolean) {
  state.value = value
}

private fun currentConfirmOpen(state: MutableState<Boolean>): Boolean = state.value

private fun setConfirmOpen(state: MutableState<Boolean>, value: Boolean) {
  state.value = value
}

private fun currentDraftMemo(state: MutableState<MemoItem?>): MemoItem? = state.value

private fun currentVoiceTodos(state: MutableState<List<VoiceTodo>>): List<VoiceTodo> = state.value

private fun currentSearchActive(state: MutableState<Boolean>): Boolean = state.value

private fun setSearchActive(state: MutableState<Boolean>, value: Boolean) {
  state.value = value
}

private fun currentRefreshing(state: MutableState<Boolean>): Boolean = state.value

private fun setRefreshing(state: MutableState<Boolean>, value: Boolean) {
  state.value = value
}

private fun currentSaving(state: MutableState<Boolean>): Boolean = state.value

private fun setSaving(state: MutableState<Boolean>, value: Boolean) {
  state.value = value
}

/**
 * Marks the item busy, runs the toggle on the app-wide scope, then clears the busy mark and
 * reports the outcome. Synced and Pending both count as success for the celebration, and Pending
 * also records an offline change.
 */
private fun toggleDone(
  environment: AppEnvironment,
  mutatingIds: MutableState<Set<String>>,
  selectedMemo: MutableState<MemoItem?>,
  store: MemoStore,
  celebrationCount: MutableIntState,
  hasOfflineChanges: MutableState<Boolean>,
  errorMessage: MutableState<Int?>,
  item: MemoItem,
) {
  // Taps are ignored while the same item is already mutating, or while it is the item awaiting
  // deletion (the call site passes the pending-deletion holder as selectedMemo).
  if (item.id in currentMutatingIds(mutatingIds) || currentSelectedMemo(selectedMemo)?.id == item.id) return
  setMutatingIds(mutatingIds, currentMutatingIds(mutatingIds) + item.id)
  // environment.scope is used instead of the screen scope, so the store call finishes even if the
  // user leaves the tab.
  environment.scope.launch {
    val result = store.toggleDone(item, environment.connectivity.isOnline.value)
    setMutatingIds(mutatingIds, currentMutatingIds(mutatingIds) - item.id)
    when (result) {
      MemoStore.MutationResult.Synced -> {
        // item is the snapshot from before the toggle. Completing an open item moves the count
        // from, say, 3 to 4, while reopening a done item does not celebrate.
        if (!item.done) setCelebrationCount(celebrationCount, currentCelebrationCount(celebrationCount) + 1)
      }

      MemoStore.MutationResult.Pending -> {
        setHasOfflineChanges(hasOfflineChanges, true)
        if (!item.done) setCelebrationCount(celebrationCount, currentCelebrationCount(celebrationCount) + 1)
      }

      // On failure only a message is shown; nothing here undoes local changes.
      MemoStore.MutationResult.Failed -> {
        setErrorMessage(errorMessage, R.string.todo_update_failure)
      }
    }
  }
}

/**
 * Follows the same busy-mark and outcome handling as toggleDone, but never celebrates.
 */
private fun setPriority(
  environment: AppEnvironment,
  mutatingIds: MutableState<Set<String>>,
  selectedMemo: MutableState<MemoItem?>,
  store: MemoStore,
  hasOfflineChanges: MutableState<Boolean>,
  errorMessage: MutableState<Int?>,
  item: MemoItem,
  priority: TodoPriority,
) {
  // Choosing the current priority does nothing, as do calls for a busy item or the item awaiting
  // deletion.
  if (priority == item.todoPriority || item.id in currentMutatingIds(mutatingIds) ||
    currentSelectedMemo(selectedMemo)?.id == item.id
  ) return
  setMutatingIds(mutatingIds, currentMutatingIds(mutatingIds) + item.id)
  environment.scope.launch {
    val result = store.update(item.withPriority(priority))
    setMutatingIds(mutatingIds, currentMutatingIds(mutatingIds) - item.id)
    when (result) {
      MemoStore.MutationResult.Synced -> Unit
      MemoStore.MutationResult.Pending -> setHasOfflineChanges(hasOfflineChanges, true)
      MemoStore.MutationResult.Failed -> setErrorMessage(errorMessage, R.string.todo_update_failure)
    }
  }
}

/**
 * Completes a deferred deletion, but only if this item is still the one awaiting deletion; an undo
 * or a newer deletion that replaced it makes this a no-op.
 */
internal suspend fun commitDeletion(
  store: MemoStore,
  environment: AppEnvironment,
  selectedMemo: MutableState<MemoItem?>,
  activeJob: MutableState<Job?>,
  mutatingIds: MutableState<Set<String>>,
  hasOfflineChanges: MutableState<Boolean>,
  pendingDelete: MutableState<Boolean>,
  errorMessage: MutableState<Int?>,
  itemId: String,
) {
  // This check is what lets an undo win a race with the undo window: once the holder no longer
  // points at itemId, nothing is deleted.
  if (currentSelectedMemo(selectedMemo)?.id != itemId) return
  setSelectedMemo(selectedMemo, null)
  // The pending item and its job are cleared before the store call suspends, so the UI stops
  // showing the undo state at once.
  setActiveJob(activeJob, null)
  setMutatingIds(mutatingIds, currentMutatingIds(mutatingIds) + itemId)
  val result = store.commitDelete(itemId, environment.connectivity.isOnline.value)
  setMutatingIds(mutatingIds, currentMutatingIds(mutatingIds) - itemId)
  when (result) {
    MemoStore.MutationResult.Synced -> Unit
    MemoStore.MutationResult.Pending -> {
      setHasOfflineChanges(hasOfflineChanges, true)
      // This flag is cleared again only by a successful upload in the reconnect collector.
      setPendingDelete(pendingDelete, true)
    }

    MemoStore.MutationResult.Failed -> setErrorMessage(errorMessage, R.string.todo_delete_failure)
  }
}

@Composable
private fun TodoEditSheetContent(
    item: MemoItem?,
    draftState: MutableState<TodoEditDraft>,
    scope: CoroutineScope,
    sheetState: SheetState,
    environment: AppEnvironment,
    store: MemoStore,
    onDismiss: () -> Unit,
) {
    // Cancel and save both hide the sheet with an animation before onDismiss clears the triggers.
    TodoEditContent(
        isNew = item == null,
        draft = draftState.value,
        onDraftChange = { draftState.value = it },
        onCancel = { scope.hideThen(sheetState, onDismiss) },
        onSave = {
            val edited = draftState.value
            if (item != null) {
                // Prefer the store's current copy so date and done state are not overwritten.
                val base = store.memos.value.firstOrNull { it.id == item.id } ?: item
                // Only title, content and priority come from the draft; id, date and done are kept
                // from the base copy.
                val updated = MemoItem(
                    id = base.id, title = edited.title, content = edited.content,
                    date = base.date, done = base.done, priority = edited.priority.rawValue,
                )
                // The update runs on the app-wide scope while the sheet starts hiding at once, so
                // saving does not wait for the network.
                environment.scope.launch { updateMemo(store, updated) }
            } else {
                environment.scope.launch { addDraftMemo(store, edited) }
            }
            scope.hideThen(sheetState, onDismiss)
        },
        modifier = Modifier.fillMaxSize(),
    )
}

@Composable
private fun TodoVoiceReviewSheetContent(
    todosState: MutableState<List<VoiceTodo>>,
    selectedState: MutableState<Set<String>>,
    scope: CoroutineScope,
    sheetState: SheetState,
    environment: AppEnvironment,
    store: MemoStore,
    onDismiss: () -> Unit,
) {
    TodoVoiceReviewContent(
        todos = todosState.value,
        selectedIds = selectedState.value,
        onToggle = { id ->
            selectedState.value =
                if (selectedState.value.contains(id)) selectedState.value - id else selectedState.value + id
        },
        onCancel = { scope.hideThen(sheetState, onDismiss) },
        onConfirm = {
            val selected = todosState.value.filter { it.id in selectedState.value }
            environment.appendSelectedTodos(store, selected)
            scope.hideThen(sheetState, onDismiss)
        },
        modifier = Modifier.fillMaxSize(),
    )
}

private fun AppEnvironment.appendSelectedTodos(store: MemoStore, selected: List<VoiceTodo>) {
    if (selected.isEmpty()) return
    val items = selected.map { vt ->
        // Prefix the title with the spoken time unless it already starts with it.
        val prefix = vt.time?.takeIf { it.isNotEmpty() }
        // With time "9:00" and title "Call", the title becomes "9:00 Call", while "9:00 Call"
        // stays unchanged. A null or empty time leaves the title alone.
        val title = if (prefix != null && !vt.title.startsWith(prefix)) "$prefix ${vt.title}" else vt.title
        // A missing content or date becomes an empty string.
        MemoItem.newLocal(
            title = title, content = vt.content ?: "",
            date = vt.date ?: "", priority = vt.priority,
        )
    }
    scope.launch { store.appendVoiceTodos(items) }
}

private fun MutableState<Boolean>.dismissPermissionAndOpenSettings(context: Context) {
    value = false
    openAppSettings(context)
}

/** Modal bottom sheet whose content is padded above the IME. */
@Composable
private fun TodoSheet(
    sheetState: SheetState,
    onDismiss: () -> Unit,
    content: @Composable () -> Unit,
) {
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = sheetState,
        containerColor = RalvoliaTheme.colors.background,
    ) { Box(modifier = Modifier.imePadding()) { content() } }
}

/**
 * Both sheets use this state shape: created Hidden, with Hidden and Expanded as the only values
 * listed.
 */
@Composable
private fun rememberTodoSheetState(): SheetState =
    rememberBottomSheetState(
        SheetValue.Hidden,
        setOf(SheetValue.Hidden, SheetValue.Expanded),
    )
