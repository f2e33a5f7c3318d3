package ai.ralvolia.appcore

import ai.ralvolia.database.FeedbackQueueItem
import ai.ralvolia.database.FeedbackQueueStore
import ai.ralvolia.network.ApiClient
import ai.ralvolia.network.FeedbackReport
import java.io.File
import java.time.Clock
import java.time.ZoneId
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class FeedbackStore internal constructor(
    private val api: ApiClient,
    private val queue: FeedbackQueueStore,
    private val directory: File,
    private val scope: CoroutineScope,
    private val platform: FeedbackPlatform,
    private val isOnline: () -> Boolean = { true },
    private val automaticallyRetries: Boolean = true,
    private val submissionEnabled: Boolean = true,
    private val clock: Clock = Clock.systemUTC(),
    private val zone: () -> ZoneId = { ZoneId.systemDefault() },
    private val ioDispatcher: CoroutineDispatcher = Dispatchers.IO,
) {
    companion object {
        /**
         * 5 * 1024 * 1024 = 5,242,880 bytes.
         */
        const val MAX_SCREENSHOT_BYTES = 5 * 1024 * 1024
        const val MAX_DESCRIPTION_SCALARS = 4000
        private const val PAYLOAD_EXTENSION = ".feedback"
        /**
         * 8 * 1024 * 1024 = 8,388,608 bytes, kept as a Long.
         */
        private const val MAX_PAYLOAD_FILE_BYTES = 8L * 1024 * 1024
    }

    private val _activeUserId = MutableStateFlow<String?>(null)
    val activeUserId: StateFlow<String?> = _activeUserId.asStateFlow()
    private val _reports = MutableStateFlow<List<FeedbackReport>>(emptyList())
    val reports: StateFlow<List<FeedbackReport>> = _reports.asStateFlow()
    private val _pending = MutableStateFlow<List<PendingFeedback>>(emptyList())
    val pending: StateFlow<List<PendingFeedback>> = _pending.asStateFlow()
    private val _isLoading = MutableStateFlow(false)
    val isLoading: StateFlow<Boolean> = _isLoading.asStateFlow()
    private val _hasMore = MutableStateFlow(false)
    val hasMore: StateFlow<Boolean> = _hasMore.asStateFlow()
    private val _lastError = MutableStateFlow<FeedbackStoreMessage?>(null)
    val lastError: StateFlow<FeedbackStoreMessage?> = _lastError.asStateFlow()

    private var lifecycleId = UUID.randomUUID()
    private var nextOffset = 0
    private val receipts = linkedMapOf<String, FeedbackReport>()
    private val confirmationDigests = linkedMapOf<String, ByteArray>()
    private var retryJob: Job? = null
    private var scheduledRetry: Job? = null

    suspend fun activate(userId: String) {
        // An empty id is handled like signing out: state is cleared and nothing is loaded.
        if (userId.isEmpty()) {
            deactivate()
            return
        }
        // Switching to a different user clears the previous user's state and jobs first.
        // Activating the same user again keeps them.
        if (_activeUserId.value != userId) deactivate()
        _activeUserId.value = userId
        // deactivate replaces lifecycleId, so this captured value stops matching once another
        // deactivate runs during the queue work below.
        val lifecycle = lifecycleId
        finishPendingDeletions()
        // Items left in "sending" by an interrupted run go back into the queue.
        runCatching {
            queue.all(userId).filter { it.state == "sending" }.forEach { item ->
                runCatching {
                    queue.save(
                        item.copy(
                            state = "queued",
                            retainUntil = "retry",
                        )
                    )
                }
            }
        }
        if (!isCurrent(userId, lifecycle)) return
        reloadPending()
        cleanupOrphanedPayloads()
        if (automaticallyRetries) scope.launch { retryPending(force = false) }
    }

    fun deactivate() {
        retryJob?.cancel()
        retryJob = null
        scheduledRetry?.cancel()
        scheduledRetry = null
        lifecycleId = UUID.randomUUID()
        _activeUserId.value = null
        _reports.value = emptyList()
        _pending.value = emptyList()
        receipts.clear()
        confirmationDigests.clear()
        _isLoading.value = false
        _hasMore.value = false
        nextOffset = 0
        _lastError.value = null
    }

    suspend fun deleteAllLocalData(ownerId: String) {
        // Clearing the active owner first cancels its retry jobs before its queue items are
        // removed.
        if (_activeUserId.value == ownerId) deactivate()
        try {
            // Every item is stored as "deleting" before any deletion runs. activate also calls
            // finishPendingDeletions.
            queue.all(ownerId).forEach { item ->
                queue.save(item.copy(state = "deleting"))
            }
            finishPendingDeletions()
        } catch (error: CancellationException) {
            throw error
        } catch (_: Exception) {
            _lastError.value = FeedbackStoreMessage.LOCAL_STORAGE_UNAVAILABLE
        }
    }

}

data class NewFeedbackPayload(
    val userId: String,
    val category: FeedbackCategory,
    val description: String,
    val appVersion: String,
    val androidVersion: String,
    val deviceModel: String,
)
