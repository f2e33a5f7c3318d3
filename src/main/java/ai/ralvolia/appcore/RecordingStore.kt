package ai.ralvolia.appcore

import ai.ralvolia.database.ProductivityCache
import ai.ralvolia.database.ProductivityCacheEntry
import ai.ralvolia.database.RecordingCacheItem
import ai.ralvolia.database.RecordingCacheStore
import ai.ralvolia.database.RecordingOutboxItem
import ai.ralvolia.database.RecordingOutboxStore
import ai.ralvolia.network.ApiClient
import ai.ralvolia.network.ApiError
import ai.ralvolia.network.apiJson
import ai.ralvolia.network.endpoints.RecordingApi
import ai.ralvolia.network.endpoints.RecordingOrganizationApi
import ai.ralvolia.network.models.DeviceUploadItem
import ai.ralvolia.network.models.DeviceUploadListResponse
import ai.ralvolia.network.models.RecordingGroup
import ai.ralvolia.network.models.RecordingGroupResponse
import ai.ralvolia.network.models.RecordingListItem
import ai.ralvolia.network.models.RecordingListResponse
import ai.ralvolia.network.models.RecordingOrganization
import ai.ralvolia.network.models.RecordingOrganizationListResponse
import ai.ralvolia.network.models.RecordingOrganizationResponse
import ai.ralvolia.network.models.RecordingStatus
import ai.ralvolia.network.models.TranscribeResponse
import ai.ralvolia.network.models.UserQuota

import java.time.Clock
import java.time.Instant
import java.time.OffsetDateTime
import java.time.format.DateTimeParseException
import java.time.temporal.ChronoUnit
import java.util.concurrent.CancellationException

import kotlin.coroutines.coroutineContext
import kotlin.time.Duration.Companion.minutes
import kotlin.time.Duration.Companion.seconds
import kotlin.time.TimeSource

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * The recordings library view state and cache-then-network sync: paints the
 * persisted cache first, then refreshes from the server.
 *
 * Scoped to one account at a time to prevent cross-user bleed: every async
 * write-back checks the user captured before its suspension and silently drops
 * the result if the active user changed meanwhile.
 */
class RecordingStore(
    private val api: ApiClient,
    private val cache: RecordingCacheStore,
    private val outbox: RecordingOutboxStore,
    private val manualProcessing: ManualRecordingProcessingProviding,
    private val scope: CoroutineScope,
    private val organizationCache: ProductivityCache? = null,
    private val timeSource: TimeSource = TimeSource.Monotonic,
    private val clock: Clock = Clock.systemUTC(),
    private val errorText: ErrorText = ErrorText.Message,
) {
    private val _recordings = MutableStateFlow<List<RecordingListItem>>(emptyList())
    val recordings: StateFlow<List<RecordingListItem>> = _recordings.asStateFlow()

    // Device upload rows not yet carried by the server list, from the list
    // enrichment and the upload top-up. Reset by [deactivate].
    private val _deviceUploads = MutableStateFlow<List<DeviceUploadItem>>(emptyList())
    val deviceUploads: StateFlow<List<DeviceUploadItem>> = _deviceUploads.asStateFlow()

    // `recordings` with not-yet-enriched `deviceUploads` merged into sorted
    // place. It is derived state, never cache input.
    private val _displayedRecordings = MutableStateFlow<List<RecordingListItem>>(emptyList())
    val displayedRecordings: StateFlow<List<RecordingListItem>> = _displayedRecordings.asStateFlow()

    // Server folder groups and per-recording organization, mirrored to the
    // organization cache so they survive relaunch.
    private val _recordingGroups = MutableStateFlow<List<RecordingGroup>>(emptyList())
    val recordingGroups: StateFlow<List<RecordingGroup>> = _recordingGroups.asStateFlow()

    private val _organizations =
        MutableStateFlow<Map<String, RecordingOrganization>>(emptyMap())
    val organizations: StateFlow<Map<String, RecordingOrganization>> = _organizations.asStateFlow()

    data class PendingUpload(
        val id: String,
        val title: String?,
        val state: String,
        val error: String?,
    )

    // Offline upload queue projection.
    private val _pendingUploads = MutableStateFlow<List<PendingUpload>>(emptyList())
    val pendingUploads: StateFlow<List<PendingUpload>> = _pendingUploads.asStateFlow()

    // The active user key, or null when logged out.
    private val _activeUserId = MutableStateFlow<String?>(null)
    val activeUserId: StateFlow<String?> = _activeUserId.asStateFlow()

    // Quota from the last list fetch.
    private val _quota = MutableStateFlow<UserQuota?>(null)
    val quota: StateFlow<UserQuota?> = _quota.asStateFlow()

    // List fetch in flight.
    private val _isLoading = MutableStateFlow(false)
    val isLoading: StateFlow<Boolean> = _isLoading.asStateFlow()

    // Recordings with a delete in flight, so a racing second delete is ignored.
    private val _deletingRecordingIds = MutableStateFlow<Set<String>>(emptySet())
    val deletingRecordingIds: StateFlow<Set<String>> = _deletingRecordingIds.asStateFlow()

    // Recordings whose manual transcription request is in flight, so a racing
    // second tap cannot queue a duplicate request while one is already pending.
    // In-memory only: deactivation resets it to empty.
    private val _transcriptionRequestIds = MutableStateFlow<Set<String>>(emptySet())
    val transcriptionRequestIds: StateFlow<Set<String>> = _transcriptionRequestIds.asStateFlow()

    private val _lastError = MutableStateFlow<RecordingMessage?>(null)
    val lastError: StateFlow<RecordingMessage?> = _lastError.asStateFlow()

    // The stored list. Assigning it also republishes `displayedRecordings`, the
    // merged view. The derived view is never read back as input, which would
    // feed synthesized placeholders into the cache.
    private var recordingList: List<RecordingListItem>
        get() = _recordings.value
        set(value) {
            _recordings.value = value
            _displayedRecordings.value = computeDisplayedRecordings()
        }

    private var uploads: List<DeviceUploadItem>
        get() = _deviceUploads.value
        set(value) {
            _deviceUploads.value = value
            _displayedRecordings.value = computeDisplayedRecordings()
        }

    private var pollJob: Job? = null

    // Set after a 404 from the device-upload top-up, which then stops calling
    // it. In-memory only; [deactivate] clears it.
    private var deviceUploadsUnsupported = false

    // Offline upload queue; assigning it republishes `pendingUploads`.
    private var pending: List<RecordingOutboxItem> = emptyList()
        set(value) {
            // The projection is rebuilt in full on every assignment.
            field = value
            _pendingUploads.value = value.map {
                PendingUpload(it.localId, it.title, it.state, it.lastError)
            }
        }

    // The currently active user, or null when logged out — for awaiting code's
    // identity guard.
    private val activeUser: String?
        get() = _activeUserId.value

    /** Clears the surfaced error. */
    fun clearLastError() {
        _lastError.value = null
    }

    /** Whether any recording is still being transcribed (gates status polling). */
    val hasActiveTranscription: Boolean
        get() = recordingList.any {
            // A row counts as active if manual processing reports it or its server states need
            // polling.
            manualProcessing.state(it) == ManualRecordingProcessingState.Processing ||
                RecordingStatus.needsPolling(it.transcriptState, it.summaryState)
        }

    /**
     * Activates a signed-in user: drops the previous account's in-memory state,
     * points the store at [userId], paints that user's persisted cache, and
     * reloads the last known server folder organization from the same
     * account-owned cache.
     */
    suspend fun activate(userId: String) {
        // An empty id is treated as a logout.
        if (userId.isEmpty()) {
            deactivate()
            return
        }
        val previous = activeUser
        // Re-activating the same user keeps its in-memory state. Only a switch of account wipes
        // it.
        if (previous != null && previous != userId) deactivate()
        _activeUserId.value = userId
        loadFromCache()
        // Without this read, a relaunch while offline paints recordings only and
        // discards the last known folder groups and marks.
        val entry: ProductivityCacheEntry? = organizationCache?.let { store ->
            try {
                store.get(userId, ORGANIZATION_CACHE_KIND)
            } catch (e: CancellationException) {
                throw e
            } catch (_: Exception) {
                null
            }
        }
        // The cache read suspended, so results for a user who is no longer active are dropped.
        if (activeUser != userId) return // re-activated as someone else meanwhile
        if (entry != null) {
            val cached = decodeOrganization(entry.payload)
            if (cached != null) {
                _recordingGroups.value = cached.groups
                _organizations.value = cached.items.associateBy { it.recordingId }
            }
        }
        _lastError.value = null
    }

    /**
     * Deactivates the active account: resets every piece of in-memory state to
     * the logged-out baseline. [removingServerDerivedCacheFor] additionally
     * deletes that account's persisted recording and organization caches.
     */
    suspend fun deactivate(removingServerDerivedCacheFor: String? = null) {
        // Cancelled first, so a poll started for the outgoing account cannot keep running and
        // block a new account's startPollingIfNeeded.
        stopPolling()
        _activeUserId.value = null
        recordingList = emptyList()
        uploads = emptyList()
        deviceUploadsUnsupported = false
        _recordingGroups.value = emptyList()
        _organizations.value = emptyMap()
        pending = emptyList()
        _quota.value = null
        _isLoading.value = false
        _deletingRecordingIds.value = emptySet()
        _transcriptionRequestIds.value = emptySet()
        _lastError.value = null
        if (removingServerDerivedCacheFor != null) {
            // Persisted caches are removed only after the in-memory state is reset.
            deleteCaches(removingServerDerivedCacheFor)
        }
    }

    /**
     * Deletes one account's server-derived recording data, deactivating it
     * first when that account is the active one.
     */
    suspend fun deleteAllLocalData(ownerId: String) {
        // Stops polling whichever account is active, even when ownerId is another account. The
        // next refresh restarts it if needed.
        stopPolling()
        if (activeUser == ownerId) {
            deactivate()
        }
        deleteCaches(ownerId)
    }

    /**
     * Paints the library from the active user's persisted cache, then reconciles
     * the offline queue. Cheap and offline-safe; the caller then refreshes.
     */
    suspend fun loadFromCache() {
        val userId = activeUser
        if (userId == null) {
            recordingList = emptyList()
            pending = emptyList()
            return
        }
        val cached = try {
            cache.all(userId)
        } catch (e: CancellationException) {
            throw e
        } catch (_: Exception) {
            emptyList()
        }
        if (activeUser != userId) return
        recordingList = cached
            .mapNotNull { it.raw?.let { raw -> runCatching { apiJson.decodeFromString(RecordingListItem.serializer(), raw) }.getOrNull() } }
        // The offline queue is read only after the cached list is painted.
        refreshPending()
    }

    /**
     * Library open / refresh: fetches the list, then the folder organization,
     * then starts status polling if needed.
     */
    suspend fun refresh() {
        if (activeUser == null) return
        // The list is fetched first, so the polling decision below sees the fresh states.
        fetchList()
        refreshOrganization()
        startPollingIfNeeded()
    }

    /**
     * Loads the folder organization without replacing the recording list, and
     * stores it in the organization cache.
     */
    suspend fun refreshOrganization() {
        val userId = activeUser ?: return
        try {
            val response = api.send(
                RecordingOrganizationApi.list(),
                RecordingOrganizationListResponse.serializer(),
            )
            if (activeUser != userId) return
            _recordingGroups.value = response.groups
            _organizations.value = response.items.associateBy { it.recordingId }
            // Written only after a successful load. On failure the in-memory groups and the cache
            // keep their last values.
            writeOrganizationCache(userId, response)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            if (activeUser == userId) _lastError.value = RecordingMessage.from(e, errorText)
        }
    }

    /** Creates a folder. Returns false after surfacing the server or transport error. */
    suspend fun createGroup(name: String): Boolean {
        val attempted = activeUser ?: return false
        return try {
            api.send(RecordingOrganizationApi.createGroup(name), RecordingGroupResponse.serializer())
            // refreshOrganization reports its own failures, so this returns true once the create
            // call succeeded, even if the reload fails.
            refreshOrganization()
            true
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            if (activeUser == attempted) _lastError.value = RecordingMessage.from(e, errorText)
            false
        }
    }

    /**
     * Deletes one folder, then reloads the organization. Returns whether the
     * same account is still active afterwards.
     */
    suspend fun deleteGroup(id: String): Boolean {
        val attempted = activeUser ?: return false
        return try {
            api.send(RecordingOrganizationApi.deleteGroup(id))
            if (activeUser != attempted) return false
            refreshOrganization()
            // False when the account changed during the reload, although the folder was deleted on
            // the server.
            activeUser == attempted
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            if (activeUser == attempted) _lastError.value = RecordingMessage.from(e, errorText)
            false
        }
    }

    /**
     * Applies the server response for one recording's folder and marks, and
     * updates both the in-memory projection and the cached snapshot.
     */
    suspend fun updateOrganization(
        id: String,
        groupId: String?,
        marksMs: List<Int>,
    ): Boolean {
        val attempted = activeUser ?: return false
        return try {
            val updated = api.send(
                RecordingOrganizationApi.update(id, groupId ?: "", marksMs),
                RecordingOrganizationResponse.serializer(),
            ).item
            if (activeUser != attempted) return false
            // Keyed by the id passed in, replacing any earlier entry for that recording.
            _organizations.value = _organizations.value + (id to updated)
            // The cache is rewritten from the whole in-memory snapshot, with the groups as last
            // loaded, not just the one changed row.
            writeOrganizationCache(
                attempted,
                RecordingOrganizationListResponse(_recordingGroups.value, _organizations.value.values.toList()),
            )
            true
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            if (activeUser == attempted) _lastError.value = RecordingMessage.from(e, errorText)
            false
        }
    }

    suspend fun refreshPending() {
        val userId = activeUser
        if (userId == null) {
            pending = emptyList()
            return
        }
        // Failures fall back to an empty queue.
        val fresh = try {
            outbox.pending(userId)
        } catch (e: CancellationException) {
            throw e
        } catch (_: Exception) {
            emptyList()
        }
        // A user switch during the read leaves the queue as it was.
        if (activeUser == userId) pending = fresh
    }

    private suspend fun fetchList() {
        val userId = activeUser ?: return
        _isLoading.value = true
        try {
            val response = api.send(RecordingApi.list(100), RecordingListResponse.serializer())
            if (activeUser != userId) return
            // Equality gate: a poll tick with no actual changes must not re-render.
            if (recordingList != response.recordings) {
                recordingList = response.recordings
                // The cache is rewritten only when the list actually changed.
                saveCache(response.recordings, userId)
            }
            // saveCache suspends, so the account is checked again before touching upload or quota
            // state.
            if (activeUser != userId) return
            // Runs after the list is stored, so the filter sees the new recording ids. A null
            // upload list clears every tracked row.
            applyDeviceUploads(response.deviceUploads ?: emptyList())
            _quota.value = response.quota
            refreshPending()
            // The error is cleared only after every step of a successful fetch.
            if (activeUser == userId) _lastError.value = null
        } catch (e: CancellationException) {
            throw e // structured cancellation propagates, never swallowed
        } catch (e: Exception) {
            if (activeUser == userId) _lastError.value = RecordingMessage.from(e, errorText)
        } finally {
            // Reset on every exit, including cancellation and an account switch.
            _isLoading.value = false
        }
    }

    /** The tracked device upload row for [id], if any. */
    fun deviceUpload(id: String): DeviceUploadItem? = uploads.find { it.id == id }

    /**
     * Keeps the device-upload top-up running for as long as its caller's
     * coroutine runs: fast while a row uploads, slow otherwise.
     */
    suspend fun watchDeviceUploads() {
        // The loop ends on logout, on a 404, or on cancellation, and does not restart by itself.
        // The caller must call it again after a new activation.
        while (coroutineContext.isActive && !deviceUploadsUnsupported && activeUser != null) {
            val active = uploads.any { it.state == DeviceUploadItem.State.UPLOADING }
            // The interval is chosen from the rows present before the wait, and the first refresh
            // happens only after one delay.
            delay(if (active) UPLOAD_WATCH_ACTIVE_INTERVAL else UPLOAD_WATCH_IDLE_INTERVAL)
            refreshDeviceUploads()
        }
    }

    /**
     * The standalone device-upload top-up: refreshes just the upload rows. A 404
     * disables the call until deactivation; cancellation propagates and other
     * failures are ignored until the next tick.
     *
     * A tracked row missing from the response may have attached to a server
     * recording, so that case reconciles through the full list instead.
     */
    suspend fun refreshDeviceUploads() {
        val userId = activeUser ?: return
        if (deviceUploadsUnsupported) return
        try {
            val response =
                api.send(RecordingApi.deviceUploads(), DeviceUploadListResponse.serializer())
            if (activeUser != userId) return
            val items = response.deviceUploads ?: emptyList()
            // With an empty or null response, any tracked row counts as missing and forces the
            // full list fetch.
            if (uploads.any { it.id !in items.map { item -> item.id }.toSet() }) {
                fetchList()
            } else {
                applyDeviceUploads(items)
            }
        } catch (cancellation: CancellationException) {
            throw cancellation
        } catch (error: ApiError) {
            // Only a 404 disables the top-up. Other API errors are retried on the next tick like
            // any failure.
            if (error.statusCode == 404) deviceUploadsUnsupported = true
        } catch (_: Exception) {
            // Best-effort top-up: retry on the next watch tick.
        }
    }

    /**
     * Publishes the upload snapshot, minus rows the full list already carries.
     */
    private fun applyDeviceUploads(items: List<DeviceUploadItem>) {
        // A placeholder is dropped once a server row with the same id exists, so the list and the
        // upload rows never show one id twice.
        val enrichedIds = recordingList.map { it.id }.toSet()
        val retained = items.filter { it.id !in enrichedIds }
        // The equality check skips republishing the merged view when nothing changed.
        if (uploads != retained) uploads = retained
    }

    /**
     * Merges still-tracked device uploads, as placeholder rows, into sorted place
     * among the recordings by creation date.
     */
    private fun computeDisplayedRecordings(): List<RecordingListItem> {
        val baseline = recordingList
        val tracked = uploads
        // With no tracked uploads, the stored list itself is published unchanged.
        if (tracked.isEmpty()) return baseline
        val sorted = baseline.toMutableList()
        tracked
            .sortedByDescending { it.createdAt }
            .forEach { upload ->
                val item = upload.placeholderListItem
                val date = date(item.createdAt)
                // Insert before the first row strictly older than the upload,
                // or at the end when there is none.
                val where = sorted.indexOfFirst { date(it.createdAt) < date }
                // Worked example: with rows dated 10:00 and 09:00, an upload dated 09:30 lands at
                // index 1. An upload with an equal date goes after the existing row, and one with
                // no parseable date is appended at the end.
                sorted.add(if (where < 0) sorted.size else where, item)
            }
        return sorted
    }

    private suspend fun saveCache(items: List<RecordingListItem>, userId: String) {
        // ISO-8601 UTC text with whole seconds. Every row of one save shares the same stamp.
        val now = Instant.now(clock).truncatedTo(ChronoUnit.SECONDS).toString()
        val cacheItems = items.map { item ->
            RecordingCacheItem(
                ownerId = userId,
                id = item.id,
                title = item.title,
                durationSeconds = item.durationSeconds,
                recordedAt = item.createdAt,
                category = item.category,
                transcriptState = item.transcriptState,
                summaryState = item.summaryState,
                raw = runCatching { apiJson.encodeToString(RecordingListItem.serializer(), item) }.getOrNull(),
                fetchedAt = now,
            )
        }
        // Replaces the whole set for the user, so rows removed from the list also leave the cache.
        bestEffort { cache.replaceAll(cacheItems, userId) }
    }

    /** Encodes and stores the organization snapshot in the organization cache. */
    private suspend fun writeOrganizationCache(
        userId: String,
        response: RecordingOrganizationListResponse,
    ) {
        val store = organizationCache ?: return
        val payload = runCatching {
            apiJson.encodeToString(RecordingOrganizationListResponse.serializer(), response)
        }.getOrNull() ?: return
        bestEffort { store.set(userId, ORGANIZATION_CACHE_KIND, payload) }
    }

    private fun decodeOrganization(payload: String): RecordingOrganizationListResponse? =
        runCatching {
            apiJson.decodeFromString(RecordingOrganizationListResponse.serializer(), payload)
        }.getOrNull()

    /**
     * Best-effort persisted-cache deletion (recording list + optional
     * organization cache).
     */
    private suspend fun deleteCaches(userId: String) {
        bestEffort { cache.deleteAll(userId) }
        val store = organizationCache
        if (store != null) {
            bestEffort { store.delete(userId) }
        }
    }

    /**
     * Starts background transcript/summary polling if any recording is active and
     * polling is not already running. Polls every [POLL_INTERVAL] until nothing
     * is active or [POLL_CAP] has passed.
     */
    fun startPollingIfNeeded() {
        if (pollJob != null || !hasActiveTranscription) return
        pollJob = scope.launch {
            // With the 6 s interval and the 3 min cap this gives about 30 fetches at most. The
            // deadline is checked before each delay, so one tick may start just before it passes.
            val deadline = timeSource.markNow() + POLL_CAP
            while (coroutineContext.isActive && deadline.hasNotPassedNow()) {
                delay(POLL_INTERVAL)
                fetchList()
                // Re-evaluated after each fetch, so polling ends on the first tick that finds
                // nothing active.
                if (!hasActiveTranscription) break
            }
            // Only clear our own slot: a canceled superseded job must not null a
            // fresh job a concurrent startPollingIfNeeded installed.
            if (pollJob === coroutineContext[Job]) pollJob = null
        }
    }

    fun stopPolling() {
        // Nulling the slot here makes the cancelled job's own identity check fail, so it cannot
        // clear a job started afterwards.
        pollJob?.cancel()
        pollJob = null
    }

    /**
     * Deletes a recording on the server, then removes it from the list and the
     * cache. Returns true on success; a failed delete leaves the list unchanged.
     */
    suspend fun delete(id: String): Boolean {
        val userId = activeUser ?: return false
        // A second delete for the same id returns false while the first is in flight.
        if (id in _deletingRecordingIds.value) return false
        _deletingRecordingIds.value = (_deletingRecordingIds.value + id)
        return try {
            api.send(RecordingApi.delete(id))
            // Returns false when the account changed, even though the server delete succeeded.
            if (activeUser != userId) return false
            recordingList = recordingList.filterNot { it.id == id }
            saveCache(recordingList, userId)
            true
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // Delete failures show only in the return value; lastError is left unchanged.
            false
        } finally {
            // The id is released on every exit, so a later delete of the same row can run.
            _deletingRecordingIds.value = (_deletingRecordingIds.value - id)
        }
    }

    /**
     * Manually requests transcription for a recording. A no-op for a recording
     * whose transcript is already active or one with an in-flight request. The
     * row is set to `pending` optimistically and saved to the cache right away;
     * the response then updates the row and the list is refreshed. A failed
     * request reverts a still-pending row to its prior state and surfaces the
     * classified message. Completion is detected via [startPollingIfNeeded].
     */
    suspend fun requestTranscription(id: String) {
        val userId = activeUser ?: return
        if (id in _transcriptionRequestIds.value) return // one request at a time per row
        val index = recordingList.indexOfFirst { it.id == id }
        if (index < 0) return
        if (RecordingStatus.transcriptActive(recordingList[index].transcriptState)) return
        _transcriptionRequestIds.value = _transcriptionRequestIds.value + id
        // Captured before the optimistic write, so a failure can restore the exact prior row.
        val prior = recordingList[index]
        recordingList = recordingList.replacing(index) { it.copy(transcriptState = "pending") }
        // Saved and polled before the request, so the pending row survives a relaunch and is
        // tracked while the request runs.
        saveCache(recordingList, userId)
        startPollingIfNeeded()
        try {
            val response = api.send(
                RecordingApi.transcribe(id),
                TranscribeResponse.serializer(),
            )
            if (activeUser != userId) return
            // Looked up again because a poll may have replaced or removed the row while the
            // request was in flight.
            val current = recordingList.indexOfFirst { it.id == id }
            if (current >= 0) {
                recordingList = recordingList.replacing(current) {
                    it.copy(
                        transcriptState = response.transcriptState ?: "pending",
                        processingTaskId = response.processingTaskId,
                    )
                }
                saveCache(recordingList, userId)
            }
            refresh()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // After an account switch there is no revert and no surfaced error.
            if (activeUser != userId) return
            // Revert only if still pending — a poll may have already moved it.
            val failedIndex = recordingList.indexOfFirst { it.id == id }
            if (failedIndex >= 0 && recordingList[failedIndex].transcriptState == "pending") {
                recordingList = recordingList.replacing(failedIndex) { prior }
                saveCache(recordingList, userId)
            }
            _lastError.value = RecordingMessage.from(e, errorText)
        } finally {
            // Released on every exit, including cancellation, so the row can be requested again.
            _transcriptionRequestIds.value = _transcriptionRequestIds.value - id
        }
    }

    companion object {
        internal val POLL_INTERVAL = 6.seconds

        /** Background transcript/summary polling safety net. */
        internal val POLL_CAP = 3.minutes

        /** Organization cache kind. */
        const val ORGANIZATION_CACHE_KIND = "recording-organization"

        /** The upload-watch cadence — fast while a row uploads, slow otherwise. */
        internal val UPLOAD_WATCH_ACTIVE_INTERVAL = 4.seconds
        internal val UPLOAD_WATCH_IDLE_INTERVAL = 15.seconds

        // Missing or unparseable dates sort as the oldest possible instant.
        private fun date(value: String?): Instant {
            // Instant.MIN makes an undated row sort after every dated one.
            if (value == null) return Instant.MIN
            return try {
                OffsetDateTime.parse(value).toInstant()
            } catch (_: DateTimeParseException) {
                Instant.MIN
            }
        }

        private inline fun <T> List<T>.replacing(index: Int, transform: (T) -> T): List<T> =
            toMutableList().also { it[index] = transform(it[index]) }

        /** Best-effort persistence (cache writes): a failure never breaks the flow. */
        private suspend inline fun bestEffort(block: () -> Unit) {
            try {
                block()
            } catch (e: CancellationException) {
                throw e
            } catch (_: Exception) {
                // Best-effort persistence; the in-memory state stays authoritative.
            }
        }

    }
}
