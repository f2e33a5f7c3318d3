package ai.ralvolia.appcore

import ai.ralvolia.database.FeedbackQueueStore
import ai.ralvolia.network.FeedbackReport
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlin.math.max
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class FeedbackStore(
    private val queue: FeedbackQueueStore,
    private val platform: FeedbackPlatform,
    private val scope: CoroutineScope,
    private val automaticallyRetries: Boolean,
    private val isOnline: () -> Boolean,
) {
    private val _activeUserId = MutableStateFlow<String?>(null)
    private val _reports = MutableStateFlow<List<FeedbackReport>>(emptyList())
    private val _pending = MutableStateFlow<List<PendingFeedback>>(emptyList())
    private val _lastError = MutableStateFlow<FeedbackStoreMessage?>(null)

    private var lifecycleId: UUID? = null
    private var scheduledRetry: Job? = null
    private val receipts = mutableMapOf<String, FeedbackReport>()
    private val confirmationDigests = mutableMapOf<String, ByteArray>()

    /** Schedules one retry for the queued item that is due first, at least two seconds from now. */
    private suspend fun scheduleRetry() {
        // Cancel the previous retry before any early return, so at most one retry is ever
        // scheduled and a signed-out or offline store keeps none.
        scheduledRetry?.cancel(); scheduledRetry = null
        val userId = _activeUserId.value ?: return
        if (!automaticallyRetries || !isOnline() || !platform.isStorageAvailable) return
        val gen = lifecycleId
        val queued = runCatching {
            queue.all(userId)
        }.getOrElse { return }
        // Failed and deleting items are never retried automatically.
        val due = queued.filter { it.state != "failed" && it.state != "deleting" }
            .minByOrNull { it.nextAttemptAt } ?: return
        // The queue read suspends, so drop the result if the user or lifecycle changed meanwhile.
        if (!isCurrent(userId, gen!!)) return
        // An overdue item still waits two seconds: nextAttemptAt 100.5 with now 100 gives 2.0, not
        // 0.5.
        val delaySeconds = max(2.0, due.nextAttemptAt - nowSeconds())
        scheduledRetry = scope.launch {
            retryAfter(delaySeconds, userId, gen)
        }
    }

    private suspend fun reloadPending() {
        val userId = _activeUserId.value
        if (userId == null) {
            _pending.value = emptyList()
            return
        }

        val gen = lifecycleId
        try {
            val all = queue.all(userId)
            if (!isCurrent(userId, gen!!)) return
            _pending.value = all.filter { it.state != "deleting" }.map {
                PendingFeedback(
                    it.clientReportId,
                    PendingFeedbackState.from(it.state),
                    it.createdAt,
                    when (it.errorCode) {
                        "rejected" -> PendingFeedbackError.REJECTED
                        "sign_in_required" -> PendingFeedbackError.SIGN_IN_REQUIRED
                        null -> null
                        else -> PendingFeedbackError.WAITING_TO_RETRY
                    },
                )
            }
        } catch (t: CancellationException) {
            // Rethrow cancellation so it is not reported as a storage error.
            throw t
        } catch (t: Exception) {
            _lastError.value = FeedbackStoreMessage.LOCAL_STORAGE_UNAVAILABLE
        }
    }

    private fun upsert(report: FeedbackReport) {
        val current = _reports.value
        val index = current.indexOfFirst { it.id == report.id }
        // An existing report keeps its position, and a new one goes first.
        _reports.value = if (index >= 0) current.toMutableList().also { it[index] = report }
        else listOf(report) + current
    }

    private suspend fun reconcileReceipt(report: FeedbackReport, userId: String) {
        // Queue items are matched on the lowercased id, so keys here are lowercase too.
        val clientReportId = report.clientReportId.lowercase()
        // A queue that cannot be read leaves nothing to reconcile.
        val queued = runCatching {
            queue.all(userId)
        }.getOrElse { return }
        val item = queued.firstOrNull { it.clientReportId == clientReportId } ?: return
        if (item.state == "deleting") return
        // The digest is best-effort: an unreadable payload just records none.
        val payload = runCatching { readPayload(item) }.getOrNull()
        if (payload != null) {
            // The digest is recorded before the delete, so it survives even if the delete fails.
            confirmationDigests[clientReportId] = Companion.confirmationDigest(
                payload.metadata.description,
                payload.screenshotBytes(),
                payload.metadata.diagnostics,
                payload.metadata.shareAccountInfo,
            )
        }
        try {
            queue.delete(userId, clientReportId)
            // A payload that cannot be removed is ignored because its queue entry is already gone.
            runCatching { removePayload(item) }
            receipts[clientReportId] = report
            reloadPending()
        } catch (t: CancellationException) {
            throw t
        } catch (t: Exception) {
            _lastError.value = FeedbackStoreMessage.LOCAL_STORAGE_UNAVAILABLE
        }
    }
}
