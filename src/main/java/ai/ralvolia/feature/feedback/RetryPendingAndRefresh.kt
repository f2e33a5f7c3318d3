/*
 * Retries pending feedback, then refreshes the store.
 */
package ai.ralvolia.feature.feedback

import ai.ralvolia.appcore.FeedbackStore

import androidx.compose.runtime.MutableState

private suspend fun retryPendingAndRefresh(
    store: FeedbackStore,
    isRetrying: MutableState<Boolean>,
) {
    try {
        store.retryPending()
        // Skipped if retryPending throws.
        store.refresh()
    } finally {
        // This function only clears the flag, on success, failure or cancellation.
        isRetrying.value = false
    }
}
