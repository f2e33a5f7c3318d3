package ai.ralvolia.appcore

import ai.ralvolia.network.ApiClient
import ai.ralvolia.network.FeedbackApi
import ai.ralvolia.network.FeedbackListResponse
import ai.ralvolia.network.FeedbackReport
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

class FeedbackStore internal constructor(
    private val api: ApiClient,
    private val scope: CoroutineScope,
    private val platform: FeedbackPlatform,
    private val isOnline: () -> Boolean,
) {
    /** Feedback reports loaded for the active user. */
    val reports: StateFlow<List<FeedbackReport>> get() = _reports

    /** The user whose feedback is loaded, or null. */
    val activeUserId: StateFlow<String?> get() = _activeUserId

    /** Whether a page is being fetched. */
    val isLoading: StateFlow<Boolean> get() = _isLoading

    /** Whether [loadMore] may fetch another page. */
    val hasMore: StateFlow<Boolean> get() = _hasMore

    /** The last sync failure, or null. */
    val lastError: StateFlow<FeedbackStoreMessage?> get() = _lastError

    private val _activeUserId = MutableStateFlow<String?>(null)
    private val _reports = MutableStateFlow<List<FeedbackReport>>(emptyList())
    private val _isLoading = MutableStateFlow(false)
    private val _hasMore = MutableStateFlow(true)
    private val _lastError = MutableStateFlow<FeedbackStoreMessage?>(null)

    private var nextOffset = 0
    private var retryJob: Job? = null
    private var lifecycleId: UUID? = null

    /** Drain pending reports, or wait for a drain that is already running. */
    suspend fun retryPending(force: Boolean = true) {
        finishPendingDeletions()
        // A concurrent caller waits for the running drain instead of starting a second one, so its
        // own force flag is ignored.
        retryJob?.takeIf { it.isActive }?.let { current ->
            current.join()
            return
        }
        val drainOwner = _activeUserId.value ?: return
        if (!isOnline() || !platform.isStorageAvailable()) return
        currentCoroutineContext().ensureActive()
        // Captured before launching so the drain can detect a user or session change; requires
        // lifecycleId to be set while a user is active.
        val claimedGeneration = lifecycleId
        val pass = scope.launch {
            drain(drainOwner, claimedGeneration!!, force)
        }
        retryJob = pass
        pass.join()
        // Only the caller whose pass is still recorded clears it and schedules the next retry; if
        // a newer pass replaced it, that pass owns scheduling.
        if (retryJob === pass) {
            retryJob = null
            scheduleRetry()
        }
    }

    /** Fetch the first page of feedback and reconcile receipts. */
    suspend fun refresh() {
        val owner = _activeUserId.value ?: return
        val session = lifecycleId
        _isLoading.value = true
        try {
            val page = api.send(FeedbackApi.list(), FeedbackListResponse.serializer())
            // A response that arrives after the user or session changed is discarded.
            if (!isCurrent(owner, session!!)) return
            currentCoroutineContext().ensureActive()
            _reports.value = page.reports
            nextOffset = page.reports.size
            _hasMore.value = nextOffset < page.total
            _lastError.value = null
            page.reports.forEach { reconcileReceipt(it, owner) }
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            if (!isCurrent(owner, session!!)) return
            _lastError.value = safeError(error)
        } finally {
            // A stale request must not clear the loading flag of a newer session.
            if (isCurrent(owner, session!!)) _isLoading.value = false
        }
        if (isCurrent(owner, session!!)) reloadPending()
    }

    /** Append the next page of server feedback. */
    suspend fun loadMore() {
        val owner = _activeUserId.value ?: return
        // Prevents overlapping page fetches from skipping or duplicating offsets.
        if (!_hasMore.value || _isLoading.value) return
        val session = lifecycleId
        _isLoading.value = true
        try {
            val page = api.send(FeedbackApi.list(offset = nextOffset), FeedbackListResponse.serializer())
            if (!isCurrent(owner, session!!)) return
            currentCoroutineContext().ensureActive()
            nextOffset += page.reports.size
            page.reports.forEach {
                reconcileReceipt(it, owner)
                upsert(it)
            }
            // An empty page stops paging even if total claims more, e.g. offset 20, total 25, no
            // reports returned gives hasMore false.
            _hasMore.value = page.reports.isNotEmpty() && nextOffset < page.total
            _lastError.value = null
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            if (isCurrent(owner, session!!)) _lastError.value = safeError(error)
        } finally {
            if (isCurrent(owner, session!!)) _isLoading.value = false
        }
    }

}
