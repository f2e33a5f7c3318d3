/*
 * Refreshes the store while showing an indicator; finally clears it, even on exception or
 * cancellation.
 */
package ai.ralvolia.feature.todo

import ai.ralvolia.appcore.MemoStore
import androidx.compose.runtime.MutableState

private suspend fun refreshWithIndicator(store: MemoStore, isRefreshing: MutableState<Boolean>) {
    isRefreshing.value = true
    try {
        store.refresh()
    } finally {
        isRefreshing.value = false
    }
}
