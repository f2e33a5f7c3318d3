package ai.ralvolia.feature.focus

import ai.ralvolia.appcore.AppEnvironment
import ai.ralvolia.appcore.FocusPreferenceKeys
import ai.ralvolia.appcore.platform.SharedPreferencesFocusPreferences
import ai.ralvolia.designsystem.SparkShower
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleEventEffect
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.repeatOnLifecycle
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.launch
import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.Duration.Companion.seconds

/**
 * Set once the user dismisses the seed hint; the flag below is read only on first composition, so
 * writing it does not hide the hint in the current composition.
 */
private const val SEED_HINT_SHOWN_KEY = "ralvoliaFocusSeedHintShown"

/** Wires Focus store state, preferences, and reward choreography into the immersive Focus screen. */
@Composable
fun FocusTabRoute(
    environment: AppEnvironment,
    linkedTodoTitle: String?,
    linkedSessionId: String?,
    onLinkSession: (String) -> Unit,
    onClearLinkedTodo: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val context = LocalContext.current
    // Keyed on context, but built from the application context.
    val preferences = remember(context) {
        SharedPreferencesFocusPreferences.create(context.applicationContext)
    }
    val focusStore = environment.focusStore
    val auth = environment.auth
    val scope = environment.scope
    val user by auth.user.collectAsStateWithLifecycle()
    val userId = user?.id
    val todaySeconds by focusStore.todaySeconds.collectAsStateWithLifecycle()
    val legacyTodaySeconds by focusStore.legacyTodaySeconds.collectAsStateWithLifecycle()
    val isMutating by focusStore.isMutating.collectAsStateWithLifecycle()
    val model = remember { FocusTabModel() }
    // These holders let long-lived effects and launched coroutines read the latest user, link and
    // callbacks without restarting.
    val currentUserId = rememberUpdatedState(userId)
    val currentTitle = rememberUpdatedState(linkedTodoTitle)
    val currentSessionId = rememberUpdatedState(linkedSessionId)
    val currentOnLinkSession = rememberUpdatedState(onLinkSession)
    val currentOnClearLinkedTodo = rememberUpdatedState(onClearLinkedTodo)
    val showsSeedHint = remember { !preferences.bool(SEED_HINT_SHOWN_KEY) }

    fun applyCloudSession() {
        model.applyCloudSession(
            session = focusStore.session.value,
            remainingSeconds = focusStore.remainingSeconds(),
            linkedTodoTitle = currentTitle.value,
            linkedSessionId = currentSessionId.value,
            onClearLinkedTodo = { currentOnClearLinkedTodo.value() },
        )
    }

    // Does nothing while signed out; otherwise restores that user's stored minute choice.
    fun loadSelection() {
        val userId = currentUserId.value ?: return
        model.loadSelection(preferences.int(FocusPreferenceKeys.selectedMinutes(userId)))
    }

    fun setPaused(paused: Boolean) {
        val userId = currentUserId.value ?: return
        // Ignored unless a session is running, the request changes the pause state, and no other
        // action or store mutation is in flight; a pause while already paused is dropped.
        if (
            !model.isRunning ||
            paused == model.isPaused ||
            model.actionRequestId != null ||
            focusStore.isMutating.value
        ) {
            return
        }
        // Claiming the id blocks start, endEarly and other pause requests until the finally below
        // releases it.
        val requestId = model.nextRequestId()
        model.actionRequestId = requestId
        scope.launch {
            try {
                val applied = if (paused) focusStore.pause() else focusStore.resume()
                val account = auth.user.value
                // The result is discarded if another account signed in meanwhile or a newer
                // request replaced this id.
                if (account?.id != userId || model.actionRequestId != requestId) return@launch
                if (!applied) {
                    // Prefer the store's own error; fall back to a generic alert only when it
                    // reports none.
                    model.actionError = focusStore.lastError.value?.let(FocusAlert::Store)
                        ?: FocusAlert.CouldNotUpdate
                }
                applyCloudSession()
            } finally {
                // Clear only our own id, so a newer request keeps its claim; this also runs after
                // the early return above.
                if (model.actionRequestId == requestId) model.actionRequestId = null
            }
        }
    }

    fun start() {
        val userId = currentUserId.value ?: return
        if (model.actionRequestId != null || focusStore.isMutating.value) return
        val requestId = model.nextRequestId()
        model.actionRequestId = requestId
        // While true, the session collector below ignores a null store session, so the model is
        // not reset mid-start.
        model.isStartingLocalSession = true
        scope.launch {
            try {
                // Captured first so only a new session id is linked; if start succeeds but the
                // session id is unchanged, nothing is linked.
                val previousSessionId = focusStore.session.value?.id
                val started = focusStore.start(model.selectedMinutes)
                val account = auth.user.value
                if (account?.id != userId || model.actionRequestId != requestId) return@launch
                val startedSession = focusStore.session.value
                if (
                    started &&
                    startedSession != null &&
                    startedSession.id != previousSessionId &&
                    (startedSession.state == "running" || startedSession.state == "paused")
                ) {
                    model.recentlyStartedSessionId = startedSession.id
                    currentOnLinkSession.value(startedSession.id)
                }
                if (!started) {
                    model.actionError = focusStore.lastError.value?.let(FocusAlert::Store)
                        ?: FocusAlert.CouldNotStart
                }
                // Also cleared in finally, which covers the early return and a thrown start.
                model.isStartingLocalSession = false
                applyCloudSession()
            } finally {
                if (model.actionRequestId == requestId) {
                    model.actionRequestId = null
                    model.isStartingLocalSession = false
                }
            }
        }
    }

    fun endEarly() {
        val userId = currentUserId.value ?: return
        if (model.actionRequestId != null || focusStore.isMutating.value) return
        val requestId = model.nextRequestId()
        model.actionRequestId = requestId
        scope.launch {
            try {
                val ended = focusStore.end()
                val account = auth.user.value
                if (account?.id != userId || model.actionRequestId != requestId) return@launch
                if (!ended) {
                    model.actionError = focusStore.lastError.value?.let(FocusAlert::Store) ?: FocusAlert.CouldNotEnd
                }
                applyCloudSession()
            } finally {
                if (model.actionRequestId == requestId) model.actionRequestId = null
            }
        }
    }

    // Runs once per store; the final collect never completes, so this effect lives until the store
    // changes or the route leaves composition.
    LaunchedEffect(focusStore) {
        loadSelection()
        applyCloudSession()
        model.prepareLinkedTodoSelection(currentTitle.value, currentSessionId.value)
        // Launched in the environment scope so the refresh outlives this effect.
        scope.launch { focusStore.refresh() }
        launch {
            snapshotFlow { Triple(focusStore.session.value, currentTitle.value, currentSessionId.value) }
                .collect {
                    val session = it.first
                    // A session that is neither running nor paused clears a linked session id
                    // through the callback, and the model is left unchanged.
                    if (session != null && session.state != "running" && session.state != "paused") {
                        it.third?.let { currentOnClearLinkedTodo.value.invoke() }
                        return@collect
                    }
                    if (session == null && model.isStartingLocalSession) return@collect
                    applyCloudSession()
                    model.prepareLinkedTodoSelection(it.second, it.third)
                }
        }
        // The store's later sessions (a poll's completion among them) reach the model, and the
        // countdown ticks each second.
        launch { collectCloudSessions(model, focusStore, currentTitle, currentSessionId, currentOnClearLinkedTodo) }
        launch { runFocusTimer(model, focusStore, scope) }
        // drop(1) skips the value present at launch, so only later user choices are saved, each
        // under the current user's key.
        snapshotFlow { model.selectedMinutes }.drop(1).collect {
            currentUserId.value?.let { id ->
                preferences.setInt(FocusPreferenceKeys.selectedMinutes(id), it)
            }
        }
    }

    // Starts at the first user id, so the effect's first run returns early and only real account
    // changes reset the model.
    var seenUserId by remember { mutableStateOf(userId) }
    LaunchedEffect(userId) {
        if (seenUserId == userId) return@LaunchedEffect
        seenUserId = userId
        model.resetForAccountChange()
        loadSelection()
        applyCloudSession()
    }

    var seenTitle by remember { mutableStateOf(linkedTodoTitle) }
    LaunchedEffect(linkedTodoTitle) {
        if (seenTitle == linkedTodoTitle) return@LaunchedEffect
        seenTitle = linkedTodoTitle
        model.prepareLinkedTodoSelection(
            linkedTodoTitle = linkedTodoTitle,
            linkedSessionId = currentSessionId.value,
        )
    }

    // Each resume pulls fresh state from the store.
    LifecycleEventEffect(Lifecycle.Event.ON_RESUME) {
        scope.launch { focusStore.refresh() }
    }

    val lifecycleOwner = LocalLifecycleOwner.current
    LaunchedEffect(lifecycleOwner, focusStore) {
        lifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
            // The first pass checks at once, then every second; the flag resets each time the
            // lifecycle returns to STARTED, giving an immediate check.
            var waitForForegroundTick = false
            while (true) {
                if (waitForForegroundTick) {
                    delay(1.seconds)
                }
                waitForForegroundTick = true
                val completedSession = focusStore.session.value ?: continue
                if (completedSession.state != "running") continue
                if (focusStore.remainingSeconds() != 0) continue
                // Only a non-null result sends complete(); on failure allowCompletionRetry hands
                // the session back so a later tick can try again.
                val guardedSession = model.markCompletionProcessed(completedSession) ?: continue
                // Runs in the environment scope so completion is not cancelled when the lifecycle
                // drops below STARTED. On success the store publishes the completed session, and
                // the model rewards that seen completion.
                scope.launch {
                    if (!focusStore.complete()) {
                        model.allowCompletionRetry(guardedSession)
                        model.actionError = focusStore.lastError.value?.let(FocusAlert::Store)
                            ?: FocusAlert.CouldNotComplete
                    }
                }
            }
        }
    }

    // Zero means no reward; a new token restarts this effect and cancels the pending clear.
    LaunchedEffect(model.rewardToken) {
        val token = model.rewardToken
        if (token == 0) return@LaunchedEffect
        delay(1200.milliseconds)
        // Only clear the token this effect was started for.
        if (model.rewardToken == token) model.rewardToken = 0
    }

    // Keeps the end-early state for 1800 ms; if it turns false sooner, the restarted effect
    // returns at once.
    LaunchedEffect(model.isEndingEarly) {
        if (!model.isEndingEarly) return@LaunchedEffect
        delay(1800.milliseconds)
        model.finishEndingEarly()
    }

    // Built once per model; the local functions read state through the holders above, so the
    // captured references stay current.
    val actions = remember(model) {
        FocusActions(
            onSelectMinutes = { model.selectedMinutes = it },
            onSetPaused = ::setPaused,
            onStart = ::start,
            onEndEarly = ::endEarly,
            onDismissCompletion = model::dismissCompletion,
        )
    }

    Box(modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        // Today's minutes combine current and legacy seconds before dividing by 60.
        FocusImmersiveContent(
            state = model.uiState(
                todayMinutes = (todaySeconds + legacyTodaySeconds) / 60,
                isMutating = isMutating,
            ),
            actions = actions,
            actionError = model.actionError,
            onDismissError = remember(model) { { model.actionError = null } },
            showsSeedHint = showsSeedHint,
            onSeedHintDismiss = remember(preferences) {
                { preferences.setBool(SEED_HINT_SHOWN_KEY, true) }
            },
        )
        // Declared after the content, so the Box draws the sparks on top of it.
        SparkShower(model.showerCount)
    }
}
