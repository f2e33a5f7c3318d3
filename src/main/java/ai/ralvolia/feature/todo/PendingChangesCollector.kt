/*
 * Syncs queued store changes whenever the collected flow emits true, then updates shared Compose
 * state for offline changes, a pending swiped deletion and an error message.
 */
package ai.ralvolia.feature.todo

import ai.ralvolia.appcore.MemoStore
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.launch

private class PendingChangesCollector(
    private val store: MemoStore,
    private val scope: CoroutineScope,
    private val hasPendingOfflineDeletion: MutableState<Boolean>,
    private val hasOfflineChanges: MutableState<Boolean>,
    private val errorMessage: MutableState<Int?>
) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        // A false emission or an empty queue returns at once without launching anything.
        if (!value || !store.hasPendingChanges()) return

        scope.launch {
            // Captured before syncing, so it reflects the deletion pending when this sync started.
            val shouldRestoreSwipedItem = hasPendingOfflineDeletion.value
            val didSync = store.syncPending()
            hasOfflineChanges.value = if (didSync) false else store.hasPendingChanges()
            // The deletion flag stays set, with an error shown, only when the sync failed while a
            // deletion was pending.
            hasPendingOfflineDeletion.value = !didSync && shouldRestoreSwipedItem
            if (!didSync && shouldRestoreSwipedItem) {
                errorMessage.value = R.string.todo_delete_failure
            }
        }
    }
}
