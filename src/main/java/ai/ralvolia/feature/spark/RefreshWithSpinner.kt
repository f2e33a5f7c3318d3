/*
 * Refreshes the idea store while a refreshing flag is raised for the UI.
 */
package ai.ralvolia.feature.spark

import ai.ralvolia.appcore.IdeaStore
import androidx.compose.runtime.MutableState

internal suspend fun refreshWithSpinner(
    store: IdeaStore,
    isRefreshing: MutableState<Boolean>,
) {
    isRefreshing.value = true
    try {
        store.refresh()
    } finally {
        // The reset runs even if the refresh throws or is cancelled.
        isRefreshing.value = false
    }
}
