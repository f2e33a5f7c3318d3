package ai.ralvolia.appcore

import ai.ralvolia.network.ApiClient
import ai.ralvolia.network.FeedbackApi
import ai.ralvolia.network.FeedbackReport
import ai.ralvolia.network.FeedbackResponse
import java.util.UUID
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow

class FeedbackStore(
    private val api: ApiClient,
) {
    private val _activeUserId = MutableStateFlow<String?>(null)
    private var lifecycleId: UUID? = null

    /**
     * Returns one feedback item, reconciles its receipt and updates the cached entry, as long as
     * the account that requested it is still the current one after the network call.
     */
    suspend fun detail(id: String): FeedbackReport {
        val owner = _activeUserId.value
            ?: throw FeedbackStoreError(FeedbackStoreError.Kind.INACTIVE_ACCOUNT)
        // Taken before the request so the later check compares against the session that started
        // the call, not whichever is active when it returns.
        val lifecycle = lifecycleId
        val response = api.send(
            FeedbackApi.detail(id),
            FeedbackResponse.serializer()
        )
        // A cancelled call surfaces as cancellation rather than ACCOUNT_CHANGED.
        coroutineContext.ensureActive()
        if (!isCurrent(owner, lifecycle!!)) {
            throw FeedbackStoreError(FeedbackStoreError.Kind.ACCOUNT_CHANGED)
        }
        // Runs only after the ownership check, so a previous account's response never touches
        // receipts or the cache.
        reconcileReceipt(response.report, owner)
        upsert(response.report)
        return response.report
    }

    /**
     * Fetches the screenshot bytes for a feedback item. Account ownership is checked after the
     * network suspension.
     */
    suspend fun screenshot(id: String): ByteArray {
        val owner = _activeUserId.value
            ?: throw FeedbackStoreError(FeedbackStoreError.Kind.INACTIVE_ACCOUNT)
        val lifecycle = lifecycleId
        val bytes = api.feedbackScreenshot(id)
        coroutineContext.ensureActive()
        if (!isCurrent(owner, lifecycle!!)) {
            throw FeedbackStoreError(FeedbackStoreError.Kind.ACCOUNT_CHANGED)
        }
        return bytes
    }

}
