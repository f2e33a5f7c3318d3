/*
 * Refreshes the recording store, then clears the refreshing flag even when the refresh throws or
 * the coroutine is cancelled.
 */
package ai.ralvolia.feature.recordings.list

import ai.ralvolia.appcore.RecordingStore
import androidx.compose.runtime.MutableState

private suspend fun refreshWithSpinner(
    store: RecordingStore,
    isRefreshing: MutableState<Boolean>,
) {
    try {
        store.refresh()
    } finally {
        isRefreshing.value = false
    }
}
