/*
 * Deletes one recording through the store, then clears the confirmation's busy flag and marks it
 * failed when the store returns false.
 */
package ai.ralvolia.feature.recordings.list

import ai.ralvolia.appcore.RecordingStore
import ai.ralvolia.network.models.RecordingListItem

import androidx.compose.runtime.MutableState

internal suspend fun deleteRecording(
    store: RecordingStore,
    recording: RecordingListItem,
    deletion: MutableState<DeleteConfirmationState>,
    deletionTarget: MutableState<RecordingListItem?>
) {
    val deleted = store.delete(recording.id)
    deletion.value = deletion.value.copy(isDeleting = false, failed = !deleted)
    // The target is cleared only if it still refers to this recording.
    if (deleted && deletionTarget.value?.id == recording.id) deletionTarget.value = null
}
