/*
 * Deletes a group only while the same user stays signed in, then updates the selection, dialog
 * state and target to match.
 */
package ai.ralvolia.feature.recordings.list

import ai.ralvolia.appcore.AppEnvironment
import ai.ralvolia.appcore.RecordingStore
import ai.ralvolia.network.models.RecordingGroup

import androidx.compose.runtime.MutableState

internal suspend fun deleteRecordingGroup(
    environment: AppEnvironment,
    store: RecordingStore,
    group: RecordingGroup,
    selectedGroupId: MutableState<String?>,
    groupDeletion: MutableState<DeleteConfirmationState>,
    groupDeletionTarget: MutableState<RecordingGroup?>
) {
    // With no signed-in user, or a store bound to another user, the chain stops before deleteGroup
    // runs and counts as failed.
    val activeUserId = environment.auth.user.value?.id
    // Only counts as deleted if the signed-in user did not change while the request ran
    val deleted = activeUserId != null &&
        store.activeUserId.value == activeUserId &&
        store.deleteGroup(group.id) &&
        environment.auth.user.value?.id == activeUserId &&
        store.activeUserId.value == activeUserId
    // Drops a selection that points at the removed group.
    if (deleted && selectedGroupId.value == group.id) selectedGroupId.value = null
    // This runs on success and failure alike, so the dialog always leaves its busy state.
    groupDeletion.value = groupDeletion.value.copy(isDeleting = false, failed = !deleted)
    if (deleted && groupDeletionTarget.value?.id == group.id) {
        groupDeletionTarget.value = null
    }
}
