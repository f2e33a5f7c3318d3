/*
 * Holds the focus timer's observable state and reconciles it with cloud sessions.
 * applyCloudSession compares each incoming session with the last seen id and state, so reward and
 * early-end screens appear only on a transition, not on a repeat. A linked to-do title survives
 * only while the session matches the linked or just-started id. uiState snapshots everything into
 * a FocusUiState.
 */
package ai.ralvolia.feature.focus

import ai.ralvolia.network.models.FocusSession
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlin.math.ceil

class FocusTabModel {
    companion object {
        /**
         * 30 minutes gives the initial 1800-second countdown.
         */
        const val DEFAULT_MINUTES = 30
    }

    var selectedMinutes by mutableIntStateOf(DEFAULT_MINUTES)
    var secondsRemaining by mutableIntStateOf(DEFAULT_MINUTES * 60)
    var isPaused by mutableStateOf(false)
    var isRunning by mutableStateOf(false)
    var completionVisible by mutableStateOf(false)
    var isEndingEarly by mutableStateOf(false)
    var rewardToken by mutableIntStateOf(0)
    var rewardMinutes by mutableIntStateOf(0)
    var showerCount by mutableIntStateOf(0)
    var actionError: FocusAlert? by mutableStateOf(null)
    var sessionLinkedTodoTitle: String? by mutableStateOf(null)
    var actionRequestId: Long? by mutableStateOf(null)
    /**
     * Plain fields, not snapshot state, so changing them triggers no recomposition.
     */
    var recentlyStartedSessionId: String? = null
    var isStartingLocalSession = false

    /**
     * Pre-increment in nextRequestId makes the first id 1.
     */
    private var requests = 0L
    // A linked session id that should no longer count as linked.
    private var forgottenLinkedSessionId: String? = null
    /**
     * Compared on the next update to detect a transition into completed or ended.
     */
    private var lastSessionId: String? = null
    private var lastSessionState: String? = null
    // Running counter used to give each reward a fresh token.
    private var rewards = 0
    // The session whose completion is being handed to the store.
    private var completionSessionId: String? = null

    fun nextRequestId(): Long = ++requests

    fun loadSelection(saved: Int?) {
        // Null or 0 falls back to 30; others clamp, e.g. 240 becomes 180.
        selectedMinutes = if (saved == null || saved == 0) DEFAULT_MINUTES else saved.coerceIn(1, 180)
    }

    /**
     * Timer and last-session tracking are left untouched.
     */
    fun resetForAccountChange() {
        sessionLinkedTodoTitle = null
        recentlyStartedSessionId = null
        actionRequestId = null
        isStartingLocalSession = false
        actionError = null
    }

    fun prepareLinkedTodoSelection(linkedTodoTitle: String?, linkedSessionId: String?) {
        // A running timer keeps its link and countdown.
        if (isRunning) return
        sessionLinkedTodoTitle = linkedTodoTitle
        recentlyStartedSessionId = null
        // effectiveLinkedSessionId returns null for this id until a different one is passed.
        forgottenLinkedSessionId = linkedSessionId
        // Null only clears the link; a title also resets to a fresh 30-minute idle timer.
        if (linkedTodoTitle == null) return
        selectedMinutes = DEFAULT_MINUTES
        secondsRemaining = DEFAULT_MINUTES * 60
        completionVisible = false
        isEndingEarly = false
        isPaused = false
        rewardToken = 0
    }

    fun applyCloudSession(
        session: FocusSession?,
        remainingSeconds: Int,
        linkedTodoTitle: String?,
        linkedSessionId: String?,
        onClearLinkedTodo: () -> Unit,
    ) {
        if (session == null) {
            // Forgetting the last session means a later one is not seen as a transition.
            isRunning = false; isPaused = false; completionVisible = false; secondsRemaining = selectedMinutes * 60
            lastSessionId = null; lastSessionState = null
        } else {
            val previousId = lastSessionId
            val previousState = lastSessionState
            lastSessionId = session.id
            lastSessionState = session.state
            when (session.state) {
                "completed" -> {
                    isRunning = false; isPaused = true; secondsRemaining = 0
                    // Rewards only a same-session move from running or paused; durationSeconds
                    // 1500 gives 25 minutes.
                    if (previousId == session.id && (previousState == "running" || previousState == "paused")) {
                        rewardMinutes = session.durationSeconds / 60; rewardToken = ++rewards
                        showerCount += 1; completionVisible = true
                    }
                    return
                }
                "ended" -> {
                    isRunning = false; isPaused = true; completionVisible = false
                    // elapsedSeconds 59 yields 0 minutes, so no token, yet the early-end screen
                    // still shows.
                    if (previousId == session.id && previousState != "ended") {
                        rewardMinutes = session.elapsedSeconds / 60
                        if (rewardMinutes > 0) rewardToken = ++rewards
                        isEndingEarly = true
                    }
                    return
                }
                "running", "paused" -> {
                    // While isStartingLocalSession is set the linked title is left as is.
                    if (!isStartingLocalSession) {
                        val effectiveLinkedSessionId = effectiveLinkedSessionId(linkedSessionId)
                        // A session matching neither id drops the title and asks the caller to
                        // clear the linked to-do.
                        if (effectiveLinkedSessionId != session.id && recentlyStartedSessionId != session.id) {
                            sessionLinkedTodoTitle = null
                            recentlyStartedSessionId = null
                            if (linkedTodoTitle != null) onClearLinkedTodo()
                        } else {
                            sessionLinkedTodoTitle = linkedTodoTitle
                        }
                    }
                    isRunning = true; isPaused = session.state == "paused"; completionVisible = false
                    isEndingEarly = false; secondsRemaining = remainingSeconds
                    // Rounds up partial minutes: 1530 seconds gives 26, then clamps to 1..180.
                    selectedMinutes = ceil(session.durationSeconds / 60.0).toInt().coerceIn(1, 180)
                }
                else -> {
                    // Paused, completion and countdown stay as they were.
                    isRunning = false
                }
            }
        }
    }

    /** Null when [session]'s completion is already handed off, so it is completed once. */
    fun markCompletionProcessed(session: FocusSession): FocusSession? {
        // Repeats for the same id return null until retry is allowed or another id is marked.
        if (completionSessionId == session.id) return null
        completionSessionId = session.id
        return session
    }

    fun allowCompletionRetry(session: FocusSession) {
        // Only clears its own mark, so a newer session's mark survives.
        if (completionSessionId == session.id) completionSessionId = null
    }

    fun finishEndingEarly() {
        // Unlike dismissCompletion, the reward token stays set.
        if (!isEndingEarly) return
        isEndingEarly = false
        secondsRemaining = selectedMinutes * 60
        isPaused = false
    }

    fun dismissCompletion() {
        completionVisible = false; isEndingEarly = false; rewardToken = 0
        secondsRemaining = selectedMinutes * 60; isPaused = false
    }

    /**
     * Reward is null while the token is 0; pending while a request id is held or the caller is
     * mutating.
     */
    fun uiState(todayMinutes: Int, isMutating: Boolean) = FocusUiState(
        selectedMinutes = selectedMinutes,
        secondsRemaining = secondsRemaining,
        isRunning = isRunning,
        isPaused = isPaused,
        completionVisible = completionVisible,
        isEndingEarly = isEndingEarly,
        todayMinutes = todayMinutes,
        reward = if (rewardToken != 0) FocusReward(rewardMinutes, rewardToken) else null,
        linkedTodoTitle = sessionLinkedTodoTitle,
        isActionPending = actionRequestId != null || isMutating,
    )

    /**
     * A null id passes through as null.
     */
    fun effectiveLinkedSessionId(linkedSessionId: String?) = linkedSessionId.takeUnless { it == forgottenLinkedSessionId }
}
