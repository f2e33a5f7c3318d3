/*
 * Runs a store refresh while a Compose state flag reads true.
 */
package ai.ralvolia.feature.feedback

import ai.ralvolia.appcore.FeedbackStore

import androidx.compose.runtime.MutableState

private suspend fun refreshFeedback(store: FeedbackStore, isRefreshing: MutableState<Boolean>) {
    isRefreshing.value = true
    try {
        store.refresh()
    } finally {
        // Runs in finally, so the flag also clears when refresh throws or is cancelled.
        isRefreshing.value = false
    }
}
