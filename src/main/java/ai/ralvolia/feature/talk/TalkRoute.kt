/*
 * Builds the Talk screen by binding a per-instance TalkViewModel to Compose, to Android services
 * and to app-wide state streams. The route collects ViewModel flows and environment streams for
 * auth, connectivity, memos, schedules and ideas, and merges them into one display state for
 * TalkContent. When history is open, a history list or detail replaces the main screen. Navigation
 * happens only through the route: a saved target or the close action first calls cleanup on the
 * ViewModel and then calls the caller's callback. The private helpers at the end cover the
 * permission rationale lookup, the reduced-motion check and opening the settings screens.
 */
package ai.ralvolia.feature.talk

import ai.ralvolia.appcore.AppEnvironment
import ai.ralvolia.appcore.AuthSession

import android.Manifest
import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.net.Uri
import android.provider.Settings

import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleEventEffect
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel

import java.util.UUID

/**
 * Talk screen route: wires system services — the `RECORD_AUDIO` permission
 * launcher, the app-settings intent, reduced motion — and feeds live auth /
 * connectivity / record-list snapshots into a per-screen keyed
 * [TalkViewModel]. [context] picks the initial sort when the ViewModel is
 * created. The ViewModel is cleaned up on close and on handoff; a successful
 * save hands off via [onSaved]. [onOpenRecording] fires with a recording id
 * from a History detail or an inline answer row.
 */
@Composable
fun TalkRoute(
    environment: AppEnvironment,
    context: String,
    onClose: () -> Unit,
    onSaved: (TalkDestination) -> Unit,
    onOpenRecording: (String) -> Unit,
    modifier: Modifier = Modifier,
) {
    val androidContext = LocalContext.current
    // rememberSaveable keeps this id across configuration changes and saved-state restore, so the
    // key below finds the same ViewModel again. A fresh entry of the screen draws a new id and so
    // gets a new ViewModel.
    val screenInstanceId = rememberSaveable { UUID.randomUUID().toString() }
    // The factory lambda runs only when the ViewModel store has no model under this key yet.
    val model: TalkViewModel = viewModel(key = "talk:$screenInstanceId") {
        TalkViewModel(
            environment = environment,
            initialSort = TalkSort.fromContext(context),
            context = androidContext,
        )
    }
    // Each collectAsStateWithLifecycle call collects only while the lifecycle is at least STARTED,
    // so a stopped screen does not read these streams.
    val state by model.state.collectAsStateWithLifecycle()
    val recorderState by model.recorderState.collectAsStateWithLifecycle()
    val focusTyping by model.focusTyping.collectAsStateWithLifecycle()
    val authPhase by environment.auth.phase.collectAsStateWithLifecycle()
    val online by environment.connectivity.isOnline.collectAsStateWithLifecycle()
    val memoRecords by environment.memoStore.memos.collectAsStateWithLifecycle()
    val scheduleRecords by environment.productivityStore.schedules.collectAsStateWithLifecycle()
    val ideaRecords by environment.ideaStore.ideas.collectAsStateWithLifecycle()
    val historyOpen by model.historyOpen.collectAsStateWithLifecycle()
    val historyDetailId by model.historyDetailId.collectAsStateWithLifecycle()
    val historyState by model.history.collectAsStateWithLifecycle()
    val savedTarget by model.saved.collectAsStateWithLifecycle()
    val permissionRequest by model.permissionRequest.collectAsStateWithLifecycle()
    // Reduced motion is read once per Android context.
    val animationsDisabled = remember(androidContext) { animationsDisabled(androidContext) }

    // Keyed on the model, so onAppear runs once per ViewModel instance and not on every
    // recomposition.
    LaunchedEffect(model) { model.onAppear() }
    // The screen going to the background hands off to onHidden.
    LifecycleEventEffect(Lifecycle.Event.ON_STOP) { model.onHidden() }
    // This disposal can follow an earlier cleanup from close or save, so cleanup may run more than
    // once for the same model.
    DisposableEffect(model) {
        onDispose { model.cleanup() }
    }

    // Read the navigation callbacks through rememberUpdatedState so the
    // destination switch below fires from a key change, not from every
    // recomposition.
    val currentOnSaved by rememberUpdatedState(onSaved)
    val currentOnClose by rememberUpdatedState(onClose)
    val currentOnOpenRecording by rememberUpdatedState(onOpenRecording)

    // Keyed on the saved value, so this runs each time that value changes. A null value returns at
    // once. The order is consumeSaved, then cleanup, and only then the navigation callback.
    LaunchedEffect(savedTarget) {
        val target = savedTarget ?: return@LaunchedEffect
        model.consumeSaved()
        model.cleanup()
        currentOnSaved(target)
    }

    // Remembered per model so the lambda keeps one identity across recompositions. It reads
    // currentOnClose when called, so it always uses the latest callback.
    val close: () -> Unit = remember(model) {
        {
            model.cleanup()
            currentOnClose()
        }
    }

    // Permission flow: the view requests, the route reports the outcome
    // (granted / denied + permanentlyDenied). A rationale returning false
    // after a denial is the permanent-denial signal.
    val permissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) { granted ->
        val activity = findActivity(androidContext)
        // blocked is true only when the permission was denied, an Activity was found and the
        // rationale check returns false. For example, a denial with rationale false gives blocked
        // = true. If no Activity is found, blocked stays false.
        model.onPermissionResult(
            granted,
            blocked = !granted && activity != null &&
                !activity.shouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO),
        )
    }
    // Keyed on the flag's value, so the launcher fires when the flag turns true. A flag that stays
    // true does not launch again until it goes false and then true.
    LaunchedEffect(permissionRequest) {
        if (permissionRequest) permissionLauncher.launch(Manifest.permission.RECORD_AUDIO)
    }

    // The early return below means that, while history is open, neither the main content nor its
    // back handler is composed.
    if (historyOpen) {
        // If the detail id matches no loaded item, openAnswer is null and the history list is
        // shown instead of a detail.
        val openAnswer = historyDetailId?.let { detailId -> historyState.items.find { it.id == detailId } }
        if (openAnswer != null) {
            BackHandler(enabled = true, onBack = model::closeHistoryItem)
            AskHistoryDetailContent(
                item = openAnswer,
                onBack = model::closeHistoryItem,
                onOpenRecording = onOpenRecording,
                modifier = modifier,
            )
        } else {
            BackHandler(enabled = true, onBack = model::closeHistory)
            AskHistoryContent(
                state = historyState,
                actions = AskHistoryActions(
                    onClose = model::closeHistory,
                    onOpen = model::openHistoryItem,
                    onDelete = model::deleteHistoryItem,
                    onLoadMore = { model.loadHistory(more = true) },
                    onRefresh = { model.loadHistory(more = false, refreshing = true) },
                ),
                modifier = modifier,
            )
        }
        return
    }

    // With enabled = false this handler does not intercept system back on the main screen.
    BackHandler(enabled = false, onBack = close)

    // The query is trimmed, so a blank search is empty and matches every record.
    val query = state.searchText.trim()
    // Rows are rebuilt on every recomposition while finding is on, from the current store
    // snapshots filtered by the selected sort.
    val findRows = if (!state.finding) {
        emptyList()
    } else {
        when (state.sort) {
            TalkSort.Todo -> memoRecords.filter { matches(query, it.title, it.content) }
                .map { TalkFindRow(it.id, it.title) }
            TalkSort.Schedule -> scheduleRecords.filter { matches(query, it.title, it.content) }
                .map { TalkFindRow(it.id, "${it.date} · ${it.title}") }
            TalkSort.Spark -> ideaRecords.filter { matches(query, it.title, it.content) }
                .map { TalkFindRow(it.id, it.title) }
        }
    }
    // The live values from the environment and the recorder replace these fields of the ViewModel
    // state, and the result is used for display only.
    val displayState = state.copy(
        isAuthenticated = authPhase == AuthSession.Phase.Authenticated,
        isOnline = online,
        isRecording = recorderState.isRecording,
        findRows = findRows,
        reduceMotion = animationsDisabled,
    )

    // Actions are remembered per ViewModel instance.
    val actions = remember(model) {
        // Lambdas that read currentOnOpenRecording and androidContext are captured once per model.
        // The callback still resolves to the latest value through the updated state.
        TalkActions(
            onClose = close,
            onChangeSort = model::selectSort,
            onOpenPastQuestions = model::openHistory,
            onOpenFindOrCreate = model::toggleFinding,
            onTypedTextChange = model::setTypedText,
            onToggleTyping = model::toggleTyping,
            onPrimary = model::done,
            onTypeInstead = model::typeInstead,
            onRestart = { model.resetConversation() },
            onDraftChange = model::updateDraft,
            onOpenRecording = { id -> currentOnOpenRecording(id) },
            onOpenSettings = { openAppSettings(androidContext) },
            onSearchChange = model::setSearchText,
            onSelectRow = model::select,
            onEditChange = model::updateEdit,
            onCancelEdit = model::cancelEdit,
            onSaveEdit = model::saveEdit,
        )
    }

    TalkContent(
        state = displayState,
        actions = actions,
        focusTyping = focusTyping,
        modifier = modifier,
    )
}

/**
 * Case-insensitive substring test on title or content. For example, the query "milk" matches the
 * title "Buy Milk", and an empty query matches everything.
 */
private fun matches(query: String, title: String, content: String): Boolean =
    query.isEmpty() || title.contains(query, ignoreCase = true) ||
        content.contains(query, ignoreCase = true)

/** The permission launcher needs the real Activity for the rationale check. */
private fun findActivity(context: Context): Activity? {
    // Walks the baseContext chain until an Activity appears, and returns null once it reaches a
    // context that is not a ContextWrapper.
    var current: Context = context
    while (current is ContextWrapper) {
        if (current is Activity) return current
        current = current.baseContext
    }
    return null
}

/** Reduced-motion proxy: a zero animator duration scale is the platform's
 *  accessibility signal. */
private fun animationsDisabled(context: Context): Boolean =
    Settings.Global.getFloat(
        context.contentResolver,
        Settings.Global.ANIMATOR_DURATION_SCALE,
        1f,
    ) == 0f

/**
 * Opens this app's details page in system settings, and falls back to the general settings screen
 * when no activity handles that intent.
 */
private fun openAppSettings(context: Context) {
    val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).apply {
        data = Uri.fromParts("package", context.packageName, null)
        // NEW_TASK lets the launch work even when the context is not an Activity.
        addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    }
    try {
        context.startActivity(intent)
    } catch (_: ActivityNotFoundException) {
        // This fallback launch is not wrapped in its own try, so a failure here propagates to the
        // caller.
        context.startActivity(
            Intent(Settings.ACTION_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
        )
    }
}
