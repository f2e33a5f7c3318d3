/*
 * Keeps one signed-in user's focus session, daily total and time-zone preference in StateFlows, in
 * sync with the server. activate starts a poll loop that syncs the time zone, reads current state
 * and may migrate a legacy local timer, repeating every POLL_INTERVAL. A summary fetch runs in its
 * own job after each successful action, and when a successful poll finds the last summary
 * SUMMARY_INTERVAL old or more. Actions go through perform, which sets isMutating so polls stand
 * aside, then applies the server's session or reconciles by re-reading state. Each reply is
 * checked against the user, lifecycleId and per-request tokens, so a late reply from an earlier
 * activation or a superseded request is dropped.
 */
package ai.ralvolia.appcore

import ai.ralvolia.network.ApiClient
import ai.ralvolia.network.ApiError
import ai.ralvolia.network.FeedbackDiagnosticEvent
import ai.ralvolia.network.models.FocusActionRequest
import ai.ralvolia.network.models.FocusActionResponse
import ai.ralvolia.network.models.FocusDailySummary
import ai.ralvolia.network.models.FocusSession
import ai.ralvolia.network.models.FocusStateResponse
import ai.ralvolia.network.models.FocusTimeZoneResponse
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.isActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import java.time.Clock
import java.time.Duration
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.util.Locale
import kotlin.math.ceil
import kotlin.time.Duration.Companion.seconds

/**
 * Clears the owner's snapshot, timing, migration flag and selected minutes in one pass.
 */
internal fun FocusPreferences.removeAccount(ownerId: String) {
    FocusPreferenceKeys.accountKeys(ownerId).forEach(::remove)
}

/** Focus session state for the active user, kept in sync with the server. */
class FocusStore(
    private val requests: FocusRequests,
    private val preferences: FocusPreferences,
    private val scope: CoroutineScope,
    private val clock: Clock,
    private val errorText: ErrorText = ErrorText.Message,
    private val currentZone: () -> ZoneId,
) {
    /**
     * Wraps the ApiClient in ApiFocusRequests. The clock defaults to UTC system time, and the zone
     * to the device default, which is re-read on each call.
     */
    constructor(
        api: ApiClient,
        preferences: FocusPreferences,
        scope: CoroutineScope,
        clock: Clock = Clock.systemUTC(),
        errorText: ErrorText = ErrorText.Message,
        currentZone: () -> ZoneId = { ZoneId.systemDefault() },
    ) : this(ApiFocusRequests(api), preferences, scope, clock, errorText, currentZone)

    /**
     * Null when no user is active; most methods return early then, and isCurrent compares against
     * it.
     */
    private val _activeUserId = MutableStateFlow<String?>(null)
    val activeUserId: StateFlow<String?> = _activeUserId.asStateFlow()

    private val _session = MutableStateFlow<FocusSession?>(null)
    val session: StateFlow<FocusSession?> = _session.asStateFlow()

    private val _todaySeconds = MutableStateFlow(0)
    val todaySeconds: StateFlow<Int> = _todaySeconds.asStateFlow()

    /**
     * Today's seconds, read once at activate from the legacy timing record and kept apart from the
     * server total.
     */
    private val _legacyTodaySeconds = MutableStateFlow(0)
    val legacyTodaySeconds: StateFlow<Int> = _legacyTodaySeconds.asStateFlow()

    /**
     * True while perform awaits an action; refresh and ordinary state reads skip while it is set,
     * and perform refuses a second action.
     */
    private val _isMutating = MutableStateFlow(false)
    val isMutating: StateFlow<Boolean> = _isMutating.asStateFlow()

    private val _timeZonePreference = MutableStateFlow<FocusTimeZoneResponse?>(null)
    val timeZonePreference: StateFlow<FocusTimeZoneResponse?> = _timeZonePreference.asStateFlow()

    private val _lastError = MutableStateFlow<FocusError?>(null)
    val lastError: StateFlow<FocusError?> = _lastError.asStateFlow()

    /**
     * Shared counter behind the lifecycle, request and task tokens; each nextToken call yields a
     * new, larger value, so tokens never repeat within one store.
     */
    private var tokens: Long = 0
    /**
     * Replaced on every deactivate and captured at the start of async work, so isCurrent can
     * reject results from an earlier activation even when the user id is the same.
     */
    private var lifecycleId = nextToken()
    /**
     * Token of the newest current-state read; an older reply that finds a different value here is
     * dropped.
     */
    private var currentRequestId = nextToken()
    private var summaryRequestId = nextToken()
    /**
     * Bumped by each perform and each deactivate, so a state read begun before an action cannot
     * overwrite that action's result.
     */
    private var mutationGeneration: Long = 0

    private var pollJob: Job? = null
    private var summaryRefreshJob: Job? = null
    /**
     * Identifies the live summary job, so a job's finally block clears summaryRefreshJob only when
     * no newer job has replaced it.
     */
    private var summaryTaskId: Long? = null
    private var lastSummaryRefresh: Instant? = null
    /**
     * Server time minus local time at the last applied reply; remainingSeconds adds it to local
     * now.
     */
    private var serverClockOffset: Duration = Duration.ZERO
    /**
     * Error from the most recent action. Polls republish it into lastError, so a successful read
     * does not wipe it before the next action clears it.
     */
    private var lastActionError: FocusError? = null
    /**
     * Device zone last pushed to the server in auto mode; null forces another push.
     */
    private var syncedTimeZone: String? = null
    private var lastTimeZoneFetch: Instant? = null
    /**
     * Keeps time-zone fetches from overlapping when polls and explicit refreshes run together.
     */
    private var isFetchingTimeZone = false

    private fun nextToken(): Long {
        tokens += 1
        return tokens
    }

    /**
     * Does nothing for the user who is already active; otherwise tears down the previous user's
     * state first.
     */
    fun activate(userId: String) {
        if (_activeUserId.value == userId) return
        deactivate()
        _activeUserId.value = userId
        _legacyTodaySeconds.value = legacyToday(userId)
        // Runs an immediate refresh and migration check, then repeats both every POLL_INTERVAL
        // until deactivate cancels the job.
        pollJob =
            scope.launch(start = CoroutineStart.LAZY) {
                refresh()
                migrateLegacyTimerIfNeeded(userId)
                while (currentCoroutineContext().isActive) {
                    delay(POLL_INTERVAL)
                    refresh()
                    migrateLegacyTimerIfNeeded(userId)
                }
            }.also { it.start() }
    }

    /**
     * Cancels both jobs and issues fresh lifecycle and request tokens, so any call that finishes
     * later fails its isCurrent or token check and writes nothing. Then resets every published
     * value to its empty state.
     */
    fun deactivate() {
        pollJob?.cancel()
        pollJob = null
        summaryRefreshJob?.cancel()
        summaryRefreshJob = null
        summaryTaskId = null
        lifecycleId = nextToken()
        mutationGeneration += 1
        currentRequestId = nextToken()
        summaryRequestId = nextToken()
        // Cleared here because a running perform's finally only clears this flag while its
        // generation and lifecycle still match, and this call has just changed both.
        _isMutating.value = false
        lastSummaryRefresh = null
        serverClockOffset = Duration.ZERO
        lastActionError = null
        _activeUserId.value = null
        _session.value = null
        _todaySeconds.value = 0
        _legacyTodaySeconds.value = 0
        syncedTimeZone = null
        _timeZonePreference.value = null
        lastTimeZoneFetch = null
        isFetchingTimeZone = false
        _lastError.value = null
    }

    /**
     * Public poll step: syncs the time zone first so summaries use the current zone, then reads
     * current state, unless an action is in flight or the user changed during the sync.
     */
    suspend fun refresh() {
        val user = _activeUserId.value ?: return
        if (!currentCoroutineContext().isActive) return
        val lifecycle = lifecycleId
        syncTimeZone(user)
        if (!isCurrent(user, lifecycle) || _isMutating.value) return
        refreshCurrent(user, lifecycle, reconcilingAction = false)
    }

    /**
     * reconcilingAction lets perform read state while its own isMutating flag is still set.
     */
    private suspend fun refreshCurrent(
        user: String,
        lifecycle: Long,
        reconcilingAction: Boolean = false,
    ) {
        if (!isCurrent(user, lifecycle) || (!reconcilingAction && _isMutating.value)) return
        val generation = mutationGeneration
        val requestId = nextToken()
        currentRequestId = requestId
        try {
            val response = requests.current()
            // Drops the reply if the user or lifecycle changed, the coroutine was cancelled, an
            // action started since the read began, or a newer read replaced this one.
            if (!isCurrent(user, lifecycle) || !currentCoroutineContext().isActive ||
                generation != mutationGeneration || currentRequestId != requestId
            ) return
            apply(response.session, response.serverTime)
            // Republishes the last action error, or clears lastError when there is none, so a
            // successful read does not hide a rejection.
            _lastError.value = lastActionError
            // With no previous summary, elapsedSince yields FOREVER, so the first successful read
            // always schedules one; for example, a last refresh 10 s ago is skipped and one 16 s
            // ago is scheduled.
            if (elapsedSince(lastSummaryRefresh) >= SUMMARY_INTERVAL) {
                scheduleSummaryRefresh(user, lifecycle, replacingPending = false)
            }
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            if (!isCurrent(user, lifecycle) || !currentCoroutineContext().isActive ||
                generation != mutationGeneration || currentRequestId != requestId
            ) return
            // A prior action error takes precedence over this read's failure text.
            _lastError.value = lastActionError ?: FocusError.Failure(errorText.of(error))
        }
    }

    private fun isCurrent(
        user: String,
        lifecycle: Long,
    ): Boolean = _activeUserId.value == user && lifecycleId == lifecycle

    /**
     * Accepts the snapshot when it clears the session, when no session is held, when it is a
     * different session, or when its revision is not older. For example, holding revision 5 of the
     * same session, revision 4 is ignored along with its server time, while revision 5 is
     * accepted.
     */
    private fun apply(
        snapshot: FocusSession?,
        serverTime: String?,
    ) {
        val existing = _session.value
        if (snapshot == null || existing == null || snapshot.id != existing.id || snapshot.revision >= existing.revision) {
            _session.value = snapshot
            // The offset changes only when the server time parses; a null or unparsable time keeps
            // the previous offset.
            ProductivityMetrics.parseInternetDateTime(serverTime)?.let { serverInstant ->
                serverClockOffset = Duration.between(clock.instant(), serverInstant)
            }
        }
    }

    /**
     * Without replacingPending, an existing job is left running and nothing new starts. With it,
     * the old job is cancelled and replaced, as after a successful action that just changed the
     * totals.
     */
    private fun scheduleSummaryRefresh(
        user: String,
        lifecycle: Long,
        replacingPending: Boolean = false,
    ) {
        val existing = summaryRefreshJob
        if (existing != null && !replacingPending) return
        existing?.cancel()
        val task = nextToken()
        summaryTaskId = task
        summaryRefreshJob =
            scope.launch(start = CoroutineStart.LAZY) {
                try {
                    if (isCurrent(user, lifecycle) && currentCoroutineContext().isActive) refreshSummary()
                } finally {
                    // A replaced job's finally sees a newer task id and leaves the replacement's
                    // fields alone.
                    if (summaryTaskId == task) {
                        summaryRefreshJob = null
                        summaryTaskId = null
                    }
                }
            }.also { it.start() }
    }

    /**
     * Fetches the server preference when none is held or the last fetch is TIME_ZONE_INTERVAL old
     * or more. Then, in auto mode, pushes the device zone if it differs from the zone last pushed.
     */
    private suspend fun syncTimeZone(user: String) {
        val lifecycle = lifecycleId
        if (_timeZonePreference.value == null || elapsedSince(lastTimeZoneFetch) >= TIME_ZONE_INTERVAL) {
            if (isFetchingTimeZone) return
            isFetchingTimeZone = true
            try {
                val preference = requests.timeZone()
                if (!isCurrent(user, lifecycle)) return
                _timeZonePreference.value = preference
                // In auto mode, a server zone that differs from the device zone clears
                // syncedTimeZone, so the push below runs again.
                if (preference.mode == "auto" && preference.timeZone != currentZone().id) syncedTimeZone = null
                lastTimeZoneFetch = clock.instant()
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                // A failed fetch skips the push step for this round; the next poll tries again.
                return
            } finally {
                // Only the same lifecycle resets the flag; for a new lifecycle, deactivate has
                // already reset it.
                if (isCurrent(user, lifecycle)) isFetchingTimeZone = false
            }
        }
        val zone = currentZone().id
        if (!isCurrent(user, lifecycle)) return
        if (_timeZonePreference.value?.mode != "auto" || syncedTimeZone == zone) return
        try {
            val updated = requests.setTimeZone(zone, null)
            if (isCurrent(user, lifecycle)) {
                _timeZonePreference.value = updated
                // Marks the zone as synced only if the server stayed in auto mode.
                syncedTimeZone = if (updated.mode == "auto") zone else null
            }
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            // Retried on the next poll.
        }
    }

    /**
     * Unlike the poll path, errors from the server call reach the caller. On success it stores the
     * preference, marks the device zone synced in auto mode, and re-fetches today's summary for
     * the new zone at once.
     */
    suspend fun setTimeZone(
        mode: String?,
        identifier: String,
    ) {
        val user = _activeUserId.value ?: return
        val lifecycle = lifecycleId
        val preference = requests.setTimeZone(identifier, mode)
        if (!isCurrent(user, lifecycle)) return
        _timeZonePreference.value = preference
        syncedTimeZone = if (preference.mode == "auto") currentZone().id else null
        lastTimeZoneFetch = clock.instant()
        lastSummaryRefresh = null
        refreshSummary()
    }

    /**
     * Requests today's total for the preferred zone, or for the device zone when the preference is
     * missing or empty.
     */
    suspend fun refreshSummary() {
        val user = _activeUserId.value ?: return
        if (!currentCoroutineContext().isActive) return
        val lifecycle = lifecycleId
        val requestId = nextToken()
        summaryRequestId = requestId
        val zone = _timeZonePreference.value?.timeZone?.ifEmpty { null } ?: currentZone().id
        // todayKey falls back to the device zone when the identifier is invalid.
        val requestedDay = todayKey(zone)
        try {
            val summary = requests.summary(requestedDay, zone)
            if (!isCurrent(user, lifecycle) || !currentCoroutineContext().isActive || summaryRequestId != requestId) return
            // Applies the total only if the day and zone are unchanged since the request. A reply
            // that straddles midnight or a zone change is discarded and lastSummaryRefresh stays
            // old, so the next poll schedules another fetch.
            if (todayKey(zone) == requestedDay && (_timeZonePreference.value?.timeZone?.ifEmpty { null } ?: currentZone().id) == zone) {
                _todaySeconds.value = summary.seconds
                lastSummaryRefresh = clock.instant()
            }
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            if (!isCurrent(user, lifecycle) || !currentCoroutineContext().isActive || summaryRequestId != requestId) return
            _lastError.value = lastActionError ?: FocusError.Failure(errorText.of(error))
        }
    }

    /**
     * Minutes are clamped to 1..180 before conversion; for example, 0 becomes 60 seconds and 200
     * becomes 10,800 seconds.
     */
    suspend fun start(minutes: Int): Boolean = perform(FocusActionRequest(kind = "start", durationSeconds = minutes.coerceIn(1, 180) * 60))

    suspend fun pause(): Boolean = transition("pause")

    suspend fun resume(): Boolean = transition("resume")

    suspend fun end(): Boolean = transition("end")

    suspend fun complete(): Boolean = transition("complete")

    /**
     * Only a running or paused session can be acted on; otherwise this returns false without
     * sending a request. The session's revision goes along as expectedRevision.
     */
    private suspend fun transition(kind: String): Boolean {
        val current = _session.value ?: return false
        if (current.state != "running" && current.state != "paused") return false
        return perform(FocusActionRequest(kind = kind, sessionId = current.id, expectedRevision = current.revision))
    }

    /**
     * Returns true only for a success code. Rejections and failures record lastActionError,
     * publish it, and re-read current state so the session matches the server.
     */
    private suspend fun perform(request: FocusActionRequest): Boolean {
        val user = _activeUserId.value ?: return false
        // Only one action runs at a time; a second call during the first returns false at once.
        if (_isMutating.value || !currentCoroutineContext().isActive) return false
        val lifecycle = lifecycleId
        // Bumping the generation invalidates any state read already in flight.
        mutationGeneration += 1
        val generation = mutationGeneration
        _isMutating.value = true
        lastActionError = null
        _lastError.value = null
        // This event captures the kind plus the session state and revision as they stood before
        // the call.
        requests.record(FeedbackDiagnosticEvent(name = "focus_${request.kind}", sessionState = _session.value?.state ?: "none", revision = _session.value?.revision?.clampedInt()))
        try {
            try {
                val result = requests.action(request)
                val code = result.result.code
                // A result that arrives after deactivate or a user switch is discarded.
                if (!isCurrent(user, lifecycle)) return false
                apply(result.result.session, result.serverTime)
                requests.record(
                    FeedbackDiagnosticEvent(
                        name = "focus_result",
                        businessCode = code,
                        sessionState = result.result.session?.state ?: "none",
                        revision = result.result.session?.revision?.clampedInt(),
                    ),
                )
                when (result.result.code) {
                    "started", "paused", "ended", "running", "completed" -> {
                        // Success replaces any pending summary job, so today's total reflects the
                        // action.
                        scheduleSummaryRefresh(user, lifecycle, replacingPending = true)
                        return true
                    }
                    "revision_conflict" -> {
                        lastActionError = FocusError.Rejected(FocusRejection.RevisionConflict)
                    }
                    "already_running" -> {
                        lastActionError = FocusError.Rejected(FocusRejection.AlreadyRunning)
                    }
                    "not_active", "not_paused", "not_running" -> {
                        lastActionError = FocusError.Rejected(FocusRejection.StateChanged)
                    }
                    else -> {
                        lastActionError = FocusError.Rejected(FocusRejection.Unavailable)
                    }
                }
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                if (!isCurrent(user, lifecycle)) return false
                lastActionError = FocusError.Failure(errorText.of(error))
                // An unauthorized error is published and the reconciling read is skipped.
                if (error is ApiError && error.isUnauthorized) {
                    _lastError.value = lastActionError
                    return false
                }
            }
            // Rejected or failed actions reconcile against the server's current state.
            _lastError.value = lastActionError
            refreshCurrent(user, lifecycle, reconcilingAction = true)
            return false
        } finally {
            // Clears the flag only for the same lifecycle and generation; deactivate resets it
            // itself.
            if (isCurrent(user, lifecycle) && mutationGeneration == generation) _isMutating.value = false
        }
    }

    /**
     * For a session that is not running, returns the stored remainingSeconds. For a running one,
     * counts down to the deadline from now shifted by serverClockOffset, rounding up and never
     * going below zero. For example, 12.2 s left gives 13, and a passed or unparsable deadline
     * gives 0.
     */
    fun remainingSeconds(now: Instant = clock.instant()): Int {
        val current = _session.value ?: return 0
        if (current.state != "running") return current.remainingSeconds
        val deadline = ProductivityMetrics.parseInternetDateTime(current.deadlineAt) ?: return 0
        return maxOf(0, ceil(Duration.between(now.plus(serverClockOffset), deadline).toNanos() / 1_000_000_000.0).toInt())
    }

    /**
     * Turns a legacy locally stored running timer into a server session once per user. The
     * migrated flag is set whenever there is nothing to migrate or the migration took effect.
     */
    private suspend fun migrateLegacyTimerIfNeeded(user: String) {
        if (_activeUserId.value != user || !currentCoroutineContext().isActive) return
        val flag = FocusPreferenceKeys.migrated(user)
        if (preferences.bool(flag)) return
        val liveState = _session.value?.state
        // A live server session wins, and the legacy timer is abandoned.
        if (liveState == "running" || liveState == "paused") {
            preferences.setBool(flag, true)
            return
        }
        // An absent or undecodable snapshot becomes null and counts as nothing to migrate.
        val snapshot = preferences.string(FocusPreferenceKeys.legacySnapshot(user))
            ?.let { value -> runCatching { legacyJson.decodeFromString<LegacyFocusSnapshot>(value) }.getOrNull() }
        if (snapshot == null || !snapshot.isRunning) {
            preferences.setBool(flag, true)
            return
        }
        val remaining =
            if (snapshot.isPaused) snapshot.secondsRemaining
            else {
                // A running snapshot without a deadline returns without setting the flag, so it is
                // checked again on the next poll.
                val deadline = snapshot.deadline ?: return
                // The deadline is stored as seconds since APPLE_REFERENCE_DATE and converted to
                // nanoseconds here.
                val end = APPLE_REFERENCE_DATE.plusNanos((deadline * 1_000_000_000.0).toLong())
                maxOf(0, ceil(Duration.between(clock.instant(), end).toNanos() / 1_000_000_000.0).toInt())
            }
        // Only 1 to 3,600 seconds are migrated; an expired or longer timer is dropped with the
        // flag set.
        if (remaining !in 1..3_600) {
            preferences.setBool(flag, true)
            return
        }
        // The operation id is fixed per user, so every retry of this migration sends the same id.
        val request =
            FocusActionRequest(
                kind = "start",
                durationSeconds = remaining,
                operationId = "legacy-focus-$user",
            )
        val succeeded = perform(request)
        val currentState = _session.value?.state
        // A failed start still counts as migrated if a session is now running or paused.
        if (succeeded || currentState == "running" || currentState == "paused") preferences.setBool(flag, true)
    }

    /**
     * Reads today's entry from the legacy daily map, keyed in the device zone, truncating
     * fractional seconds; missing or undecodable data gives 0.
     */
    private fun legacyToday(user: String): Int {
        val encoded = preferences.string(FocusPreferenceKeys.legacyTiming(user)) ?: return 0
        val timing = runCatching { legacyJson.decodeFromString<LegacyFocusTiming>(encoded) }.getOrNull() ?: return 0
        return timing.dailySeconds[dayKey(LocalDate.now(clock.withZone(currentZone())))]?.toInt() ?: 0
    }

    private fun todayKey(identifier: String): String {
        // Catches any Throwable from ZoneId.of, so an empty or unknown identifier falls back to
        // the device zone.
        val zone = try { ZoneId.of(identifier) } catch (error: Throwable) { currentZone() }
        return dayKey(LocalDate.now(clock.withZone(zone)))
    }

    /**
     * A null timestamp counts as FOREVER ago, so interval checks always pass the first time.
     */
    private fun elapsedSince(value: Instant?): Duration =
        if (value == null) FOREVER else Duration.between(value, clock.instant())

    private companion object {
        val POLL_INTERVAL = 3.seconds
        val SUMMARY_INTERVAL: Duration = Duration.ofSeconds(15)
        val TIME_ZONE_INTERVAL: Duration = Duration.ofSeconds(60)
        val FOREVER: Duration = Duration.ofSeconds(Long.MAX_VALUE)
        val APPLE_REFERENCE_DATE: Instant = Instant.parse("2001-01-01T00:00:00Z")
        // Ignores unknown keys, so extra fields in legacy records do not fail decoding.
        val legacyJson = Json { ignoreUnknownKeys = true }

        // Zero-padded year-month-day formatted with the ROOT locale, so the digits do not vary
        // with the device locale.
        fun dayKey(date: LocalDate): String = "%04d-%02d-%02d".format(Locale.ROOT, date.year, date.monthValue, date.dayOfMonth)

        // Saturates revisions outside Int range to Int.MIN_VALUE or Int.MAX_VALUE instead of
        // wrapping.
        fun Long.clampedInt(): Int = coerceIn(Int.MIN_VALUE.toLong(), Int.MAX_VALUE.toLong()).toInt()
    }

    /**
     * Daily seconds keyed by the same day-key format that dayKey produces.
     */
    @Serializable
    private data class LegacyFocusTiming(val dailySeconds: Map<String, Double>)

    /**
     * A paused snapshot is read through secondsRemaining; only a running, unpaused one needs
     * deadline.
     */
    @Serializable
    private data class LegacyFocusSnapshot(
        val secondsRemaining: Int,
        val isPaused: Boolean,
        val isRunning: Boolean,
        val deadline: Double? = null,
    )
}
