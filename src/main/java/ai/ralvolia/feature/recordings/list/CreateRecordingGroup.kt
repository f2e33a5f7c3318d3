/*
 * Creates a group through the store and clears the typed name only when creation succeeds.
 */
package ai.ralvolia.feature.recordings.list

import ai.ralvolia.appcore.RecordingStore

import androidx.compose.runtime.MutableState

internal suspend fun createRecordingGroup(
    store: RecordingStore,
    name: String,
    newGroupName: MutableState<String>
) {
    if (store.createGroup(name)) {
        newGroupName.value = ""
    }
}
