package ai.ralvolia.appcore

import ai.ralvolia.network.models.GoogleCalendarStatus
import ai.ralvolia.network.ApiClient
import ai.ralvolia.network.ApiError
import ai.ralvolia.network.endpoints.GoogleCalendarApi
import ai.ralvolia.network.models.GoogleCalendarConnectResponse
import ai.ralvolia.network.models.GoogleCalendarEntry
import ai.ralvolia.network.models.GoogleCalendarListResponse
import ai.ralvolia.network.models.OkResponse
import java.util.concurrent.CancellationException
import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds
import kotlin.time.TimeSource
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

internal val GoogleCalendarStatus.isAwaitingSync: Boolean
    get() = isActive && (pendingChanges > 0 || lastSyncedAt.isEmpty())

/**
 * Holds the Google Calendar panel state as StateFlows. Every suspending operation captures
 * `generation` first and drops its result if reset() ran meanwhile.
 */
class GoogleCalendarStore(
    private val api: ApiClient,
    private val timeSource: TimeSource = TimeSource.Monotonic,
) {
    companion object {
        /**
         * With the 60s window below, this allows at most about 20 re-reads after the first, fewer
         * when reads are slow.
         */
        val SYNC_POLL_INTERVAL: Duration = 3.seconds
        val SYNC_POLL_WINDOW: Duration = 60.seconds
    }
    // Versions every account-bound load so a response from a previous
    // session can’t write into a new session’s UI.
    private var generation: Long = 0
    private val statusLock = Mutex()

    private val _status = MutableStateFlow<GoogleCalendarStatus?>(null)
    val status: StateFlow<GoogleCalendarStatus?> = _status.asStateFlow()

    private val _isLoading = MutableStateFlow(false)
    val isLoading: StateFlow<Boolean> = _isLoading.asStateFlow()

    private val _isWorking = MutableStateFlow(false)
    val isWorking: StateFlow<Boolean> = _isWorking.asStateFlow()

    private val _message = MutableStateFlow<GoogleCalendarMessage?>(null)
    val message: StateFlow<GoogleCalendarMessage?> = _message.asStateFlow()

    // The active account’s address, or `null` when no active account is
    // known: no status, an inactive connection, or one pending an OAuth-scope
    // upgrade. Kept apart from the displayed `status` so only a confirmed
    // identity can filter calendars.
    private val _excludedAccount = MutableStateFlow<String?>(null)
    val excludedAccount: StateFlow<String?> = _excludedAccount.asStateFlow()

    // `null` until a listing first succeeds in this session — the distinct
    // states (loading, error, empty, list) run off it together with
    // _calendarsLoading and _calendarsFailed.
    private val _calendars = MutableStateFlow<List<GoogleCalendarEntry>?>(null)
    val calendars: StateFlow<List<GoogleCalendarEntry>?> = _calendars.asStateFlow()

    private val _calendarsLoading = MutableStateFlow(false)
    val calendarsLoading: StateFlow<Boolean> = _calendarsLoading.asStateFlow()

    private val _calendarsFailed = MutableStateFlow(false)
    val calendarsFailed: StateFlow<Boolean> = _calendarsFailed.asStateFlow()

    // What the most recent successful listing or save returned, independent
    // of optimistic local edits.
    private var confirmedCalendars: List<GoogleCalendarEntry>? = null

    // Serializes calendar-save dispatches so each carries a complete
    // read-diff-write against confirmed server state — the API has no
    // compare-and-set, so two overlapping edits would let the
    // later-finishing request overwrite the earlier one, but a queued
    // save re-reads the state its predecessor just confirmed.
    private val calendarsLock = Mutex()

    // Per-edit identity so only the newest tap in a burst repaints from
    // the response.
    private var calendarChanges: Long = 0

    // Set when a callback arrives so the Google Calendar tab opens;
    // cleared by consumeOpenRequest.
    private val _openRequested = MutableStateFlow(false)
    val openRequested: StateFlow<Boolean> = _openRequested.asStateFlow()

    // Incremented once per received OAuth callback — a distinct signal
    // even when the `status` StateFlow drops an equal successive value.
    private val _syncWatch = MutableStateFlow(0)
    val syncWatch: StateFlow<Int> = _syncWatch.asStateFlow()

    fun reset() {
        // Bumped before anything is cleared so in-flight work already sees the mismatch when it
        // resumes.
        generation += 1
        setStatus(null)
        _isLoading.value = false
        _isWorking.value = false
        _message.value = null
        _openRequested.value = false
        clearCalendars()
    }

    private fun clearCalendars() {
        _calendars.value = null
        confirmedCalendars = null
        _calendarsLoading.value = false
        _calendarsFailed.value = false
    }

    fun dismissMessage() {
        _message.value = null
    }

    fun consumeOpenRequest() {
        _openRequested.value = false
    }

    // One status read under statusLock. Returns whether the read applied
    // to the current generation; a 401 asks the user to sign in.
    private suspend fun readStatus(): Boolean {
        // One read at a time, so a poll and a manual refresh can't apply their responses out of
        // order.
        return statusLock.withLock {
            val requested = generation
            _isLoading.value = true
            try {
                val response = api.send(
                    GoogleCalendarApi.status(),
                    GoogleCalendarStatus.serializer(),
                )
                // reset() may have run during the request; its null status must not be
                // overwritten.
                if (requested != generation) return false
                setStatus(response)
                true
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                if (requested != generation) return false
                // Only a 401 produces a message here; other failures leave the panel unchanged.
                if ((e as? ApiError)?.statusCode == 401) _message.value = GoogleCalendarMessage.SignIn
                false
            } finally {
                // A stale read leaves the flag alone, since reset() already cleared it.
                if (requested == generation) _isLoading.value = false
            }
        }
    }

    suspend fun refresh() {
        readStatus()
    }

    // Loads status, then keeps re-reading it every `interval` while the
    // daemon reports a sync in flight. The poll stops as soon as the first
    // sync records, a read fails, or the `window` elapses.
    suspend fun refreshWhileSyncing(
        interval: Duration = SYNC_POLL_INTERVAL,
        window: Duration = SYNC_POLL_WINDOW,
    ) {
        if (!readStatus()) return
        val mark = timeSource.markNow()
        // A null status ends the loop just as a settled sync does.
        while (_status.value?.isAwaitingSync == true) {
            // Stops before a sleep that would overrun the window, measured from after the first
            // read. With 3s and 60s, at 57.5s elapsed 60.5 > 60 ends the poll, while at 57s one
            // last read runs near 60s.
            if (mark.elapsedNow() + interval > window) return
            delay(interval)
            if (!readStatus()) return
        }
    }

    // Starts the OAuth round trip and yields the consent URL for the caller
    // to open in the browser, or null when nothing should be opened (a
    // request already in flight, a reset, a failure, or a rejected address).
    @Suppress("ReturnCount") // one early-return per guard keeps the failure modes linear
    suspend fun connect(): String? {
        // connect and disconnect share this flag, so neither starts while the other is in flight.
        if (_isWorking.value) return null
        val requested = generation
        _isWorking.value = true
        _message.value = null
        try {
            val response = api.send(
                GoogleCalendarApi.connect(),
                GoogleCalendarConnectResponse.serializer(),
            )
            if (requested != generation) return null
            // The URL is handed to the browser, so only an https consent
            // address may reach it.
            if (!response.authorizationUrl.startsWith("https://")) {
                _message.value = GoogleCalendarMessage.Failed
                return null
            }
            return response.authorizationUrl
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            if (requested == generation) _message.value = errorMessage(e)
            return null
        } finally {
            // Only the session that set the flag clears it; after reset()
            // it is left alone.
            if (requested == generation) _isWorking.value = false
        }
    }

    // The browser could not open the consent page.
    fun browserUnavailable() {
        _message.value = GoogleCalendarMessage.NoBrowser
    }

    // Disconnects Google Calendar, optionally deleting the calendar, then
    // refreshes status. Returns whether the disconnect succeeded.
    @Suppress("ReturnCount") // one early-return per guard keeps the failure modes linear
    suspend fun disconnect(deleteCalendar: Boolean): Boolean {
        if (_isWorking.value) return false
        val requested = generation
        _isWorking.value = true
        _message.value = null
        val disconnected = try {
            api.send(
                GoogleCalendarApi.disconnect(deleteCalendar),
                OkResponse.serializer(),
            )
            // This return leaves the function, so a stale disconnect skips the refresh below. The
            // finally block still runs.
            if (requested != generation) return false
            _message.value = GoogleCalendarMessage.Disconnected
            clearCalendars()
            // Shows the disconnection locally until the refresh below lands.
            _status.value?.let {
                setStatus(
                    it.copy(
                        status = "not_connected",
                        lastError = "",
                        email = "",
                        calendarName = "",
                    ),
                )
            }
            true
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            if (requested == generation) _message.value = errorMessage(e)
            false
        } finally {
            // The same generation rule as connect: only the owning session
            // clears the flag; reset()'s bump makes this a no-op.
            if (requested == generation) _isWorking.value = false
        }
        // Runs after a failed disconnect too, so the panel shows the server's actual state.
        refresh()
        return disconnected
    }

    // Fetches the account's calendar list. On failure the list stays as it
    // was and calendarsFailed is set. Returns whether the list applied.
    suspend fun loadCalendars(): Boolean {
        val requested = generation
        _calendarsLoading.value = true
        // Cleared up front so a retry hides the previous error while loading.
        _calendarsFailed.value = false
        try {
            val response = api.send(
                GoogleCalendarApi.calendars(),
                GoogleCalendarListResponse.serializer(),
            )
            if (requested != generation) return false
            confirmedCalendars = response.calendars
            // A load racing a save keeps the optimistic rows; the queued
            // save repaints from its own response.
            if (!calendarsLock.isLocked) _calendars.value = response.calendars
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            if (requested == generation) {
                _calendarsFailed.value = true
                if ((e as? ApiError)?.statusCode == 401) _message.value = GoogleCalendarMessage.SignIn
            }
            return false
        } finally {
            if (requested == generation) _calendarsLoading.value = false
        }
        return true
    }

    // Toggles one calendar optimistically, then saves the full selection.
    // If that save fails, the last confirmed list is restored rather than
    // synthesizing the reverse edit.
    @Suppress("ReturnCount") // one early-return per guard keeps the failure modes linear
    suspend fun setCalendarSelected(id: String, selected: Boolean): Boolean {
        // Without a loaded list or a known id nothing changes and no save is queued.
        val before = _calendars.value ?: return false
        if (before.none { it.id == id }) return false
        val requested = generation
        // Taken before waiting on the lock. A later tap raises calendarChanges, so this save's
        // response only updates confirmedCalendars and leaves the repaint to the newest edit.
        val sequence = calendarChanges + 1
        calendarChanges = sequence
        _calendars.value = before.map {
            if (it.id == id) it.copy(selected = selected) else it
        }
        // A fresh edit clears the stale not-saved notice.
        if (_message.value == GoogleCalendarMessage.CalendarsNotSaved) _message.value = null

        // After the optimistic repaint, queue its actual write. This stays
        // suspended until any previous save resolves, then acts on the
        // newest state so a slower earlier request can’t overwrite this edit.
        calendarsLock.withLock {
            // Returning inside withLock still releases the lock for queued saves.
            if (requested != generation) return false
            // Read after acquiring the lock, so this includes optimistic edits from taps queued
            // behind this one.
            val current = _calendars.value ?: emptyList()
            val selectedIds = current.filter { it.selected }.map { it.id }

            // Skips the save when the selection already matches the
            // confirmed state.
            val confirmed = confirmedCalendars?.filter { it.selected }?.map { it.id }
            // Compared as sets, so order and duplicates don't trigger a save. A missing confirmed
            // list always saves.
            if (confirmed == null || confirmed.toSet() != selectedIds.toSet()) {
                try {
                    val response = api.send(
                        GoogleCalendarApi.saveCalendars(selectedIds),
                        GoogleCalendarListResponse.serializer(),
                    )
                    if (requested != generation) return false
                    confirmedCalendars = response.calendars
                    if (sequence == calendarChanges) _calendars.value = response.calendars
                } catch (error: CancellationException) {
                    throw error
                } catch (error: Exception) {
                    if (requested == generation) {
                        // Restores the confirmed list, not this
                        // toggle’s inverse: the inverse would delete
                        // calendars changed by a queued successor.
                        _calendars.value = confirmedCalendars ?: before
                        _message.value = if ((error as? ApiError)?.statusCode == 401) {
                            GoogleCalendarMessage.SignIn
                        } else {
                            GoogleCalendarMessage.CalendarsNotSaved
                        }
                    }
                    return false
                }
            }
        }
        // Also true when the save was skipped because the selection already matched.
        return true
    }

    // Publishes status and derives — in the same synchronous write — the
    // excludable account, so the two can never be observed out of sync.
    private fun setStatus(status: GoogleCalendarStatus?) {
        _status.value = status
        // Only a connection that is active, not pending a scope upgrade,
        // and carrying a non-blank address may filter its calendar out.
        _excludedAccount.value = status
            ?.takeIf { it.isActive && !it.scopeUpgradeRequired }
            ?.email?.trim()
            ?.takeIf { it.isNotEmpty() }
    }

    // A callback arrived: request the tab, map an error reason to the panel
    // message, refresh status, and on success announce the connection.
    suspend fun receive(callback: GoogleCalendarCallback) {
        // Set before the refresh so the tab opens even if the status read fails or suspends.
        _openRequested.value = true
        if (callback is GoogleCalendarCallback.Error) {
            _message.value = when (callback.reason) {
                "denied" -> GoogleCalendarMessage.Denied
                "expired", "invalid_state" -> GoogleCalendarMessage.Expired
                else -> GoogleCalendarMessage.Failed
            }
        }
        // A failed read leaves the previous status, which the success check below then uses.
        refresh()
        // The success message depends on the freshly fetched status being
        // active.
        if (callback == GoogleCalendarCallback.Ok &&
            _status.value?.isActive == true
        ) {
            // Reached only for Ok, so it never replaces an error message set above.
            _message.value = GoogleCalendarMessage.Connected
        }
        // Signals every completed callback, error ones included.
        _syncWatch.value = _syncWatch.value + 1
    }

    /**
     * Anything that is not a 401, including non-API exceptions, maps to Network.
     */
    private fun errorMessage(error: Exception): GoogleCalendarMessage =
        if ((error as? ApiError)?.statusCode == 401) {
            GoogleCalendarMessage.SignIn
        } else {
            GoogleCalendarMessage.Network
        }
}
