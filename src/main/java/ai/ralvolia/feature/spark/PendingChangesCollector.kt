/*
 * Reacts to a stream of booleans: each true value launches a background sync in the given scope
 * when the store reports pending changes.
 */
package ai.ralvolia.feature.spark

import ai.ralvolia.appcore.IdeaStore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.launch

private class PendingChangesCollector(
    private val store: IdeaStore,
    private val scope: CoroutineScope,
) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        // False values are ignored, so nothing is checked or synced.
        if (!value) return
        if (store.hasPendingChanges()) scope.launch { store.syncPending() }
    }
}
