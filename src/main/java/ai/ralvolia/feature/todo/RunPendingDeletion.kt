/*
 * Waits out the undo window, then commits the deletion only if the same memo is still pending,
 * passing the screen's state holders on to commitDeletion.
 */
package ai.ralvolia.feature.todo

import ai.ralvolia.appcore.AppEnvironment
import ai.ralvolia.appcore.MemoStore
import ai.ralvolia.network.models.MemoItem
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay

// Commits the deletion once the undo window has passed, unless it was undone or replaced meanwhile.
internal suspend fun runPendingDeletion(
    memo: MemoItem,
    pendingDeletion: MutableState<MemoItem?>,
    store: MemoStore,
    environment: AppEnvironment,
    undoJob: MutableState<Job?>,
    mutatingIds: MutableState<Set<String>>,
    hasOfflineChanges: MutableState<Boolean>,
    hasPendingOfflineDeletion: MutableState<Boolean>,
    errorMessage: MutableState<Int?>,
) {
    // If this coroutine is cancelled during the wait, delay throws and nothing is committed.
    delay(UndoWindow)
    // Ids are compared, so a cleared value (null) or a newer pending memo with another id skips
    // the commit.
    if (pendingDeletion.value?.id == memo.id) {
        commitDeletion(
            store,
            environment,
            pendingDeletion,
            undoJob,
            mutatingIds,
            hasOfflineChanges,
            hasPendingOfflineDeletion,
            errorMessage,
            memo.id,
        )
    }
}
