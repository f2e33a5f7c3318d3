/*
 * Waits the given seconds, then asks the store to retry pending feedback.
 */
package ai.ralvolia.appcore

import java.util.UUID

import kotlin.time.DurationUnit
import kotlin.time.toDuration

import kotlinx.coroutines.delay

internal suspend fun scheduleRetry(
    wait: Double,
    store: FeedbackStore,
    owner: String,
    lifecycle: UUID,
) {
    delay(wait.toDuration(DurationUnit.SECONDS))
    // If the store no longer reports this owner and lifecycle as current, the retry is dropped.
    if (!store.isCurrent(owner, lifecycle)) return
    store.retryPending(false)
}
