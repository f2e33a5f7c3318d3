package ai.ralvolia.appcore

import ai.ralvolia.database.FeedbackQueueStore
import ai.ralvolia.network.ApiClient
import ai.ralvolia.network.ApiError
import ai.ralvolia.network.FeedbackReport
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.isActive
import java.util.Locale
import java.util.UUID
import kotlin.coroutines.coroutineContext
import kotlin.math.min
import kotlin.math.pow

class FeedbackStore(
    private val api: ApiClient,
    private val queue: FeedbackQueueStore,
    private val platform: FeedbackPlatform,
    private val isOnline: () -> Boolean
) {
    private val _lastError = MutableStateFlow<FeedbackStoreMessage?>(null)
    val receipts = mutableMapOf<String, FeedbackReport>()
    private val confirmationDigests = mutableMapOf<String, ByteArray>()

    // Loads the owner's queued feedback and sends each eligible report. On success the
    // receipt is recorded; on failure the item is re-queued with backoff or marked failed.
    // Stops as soon as the session changes, the coroutine is cancelled, the device goes
    // offline, storage is unavailable or no bearer token is present.
    private suspend fun drain(owner: String, lifecycle: UUID, force: Boolean) {
        val items = try { queue.all(owner) } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            _lastError.value = FeedbackStoreMessage.LOCAL_STORAGE_UNAVAILABLE
            return
        }
        for (listed in items) {
            if (!isCurrent(owner, lifecycle) || !coroutineContext.isActive || !isOnline() || !platform.isStorageAvailable()) return
            var item = listed
            // Force retries failed and not-yet-due items; deleting items are never sent.
            if (item.state == "deleting" || (!force && (item.state == "failed" || item.nextAttemptAt > nowSeconds()))) continue
            val token = api.tokenProvider?.bearerToken
            // A missing token stops the drain without touching the item's state.
            if (token.isNullOrEmpty()) return
            try {
                val payload = readPayload(item)
                if (payload.ownerID != owner || payload.metadata.clientReportId != item.clientReportId) throw FeedbackStoreError(FeedbackStoreError.Kind.PAYLOAD_CONFLICT)
                item = item.copy(state = "sending", lastError = null); queue.save(item); reloadPending()
                val receipt = api.submitFeedback(payload.metadata, payload.screenshotBytes(), token)
                if (!isCurrent(owner, lifecycle)) return; coroutineContext.ensureActive()
                // Stored client report IDs must be lowercase, or a valid receipt is rejected here.
                if (receipt.clientReportId.lowercase(Locale.ROOT) != item.clientReportId) throw ApiError.InvalidResponse()
                // A payload that cannot be removed does not undo a delivered report.
                queue.delete(owner, item.clientReportId); runCatching { removePayload(item) }; receipts[item.clientReportId] = receipt
                confirmationDigests[item.clientReportId] = FeedbackStore.confirmationDigest(payload.metadata.description, payload.screenshotBytes(), payload.metadata.diagnostics, payload.metadata.shareAccountInfo)
                upsert(receipt); _lastError.value = null
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                if (!isCurrent(owner, lifecycle)) return
                // A recorded receipt means the report was already delivered, so a later error is
                // not counted as a failed attempt.
                if (receipts[item.clientReportId] != null) { reloadPending(); continue }
                // Unauthorized leaves attempts unchanged and stops the drain, since the remaining
                // items share the same token.
                if (error is ApiError && error.isUnauthorized()) { runCatching { queue.save(item.copy(state = "queued", lastError = "sign_in_required")) }; reloadPending(); return }
                val attempts = item.attempts + 1; val terminal = FeedbackStore.isTerminal(error)
                // Backoff is 2^attempts × 2 seconds, capped at 300: attempt 1 waits 4 s, 3 waits
                // 16 s, 7 waits 256 s, and from 8 on 2^8 × 2 = 512 is clipped to 300.
                runCatching { queue.save(item.copy(state = if (terminal) "failed" else "queued", attempts = attempts, nextAttemptAt = nowSeconds() + min(300.0, 2.0.pow(min(attempts, 8)) * 2.0), lastError = if (terminal) "rejected" else "retry")) }
                _lastError.value = FeedbackStore.safeError(error)
            }
            reloadPending()
        }
    }

}
