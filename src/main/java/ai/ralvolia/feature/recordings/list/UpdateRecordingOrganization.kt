/*
 * Moves a recording to a group, or to none when groupId is null, while resending its current
 * marks.
 */
package ai.ralvolia.feature.recordings.list

import ai.ralvolia.appcore.RecordingStore
import ai.ralvolia.network.models.RecordingOrganization

import androidx.compose.runtime.State

internal suspend fun updateRecordingOrganization(
    store: RecordingStore,
    id: String,
    groupId: String?,
    organizations: State<Map<String, RecordingOrganization>>
) {
    // A recording missing from the map is sent with an empty mark list.
    val marksMs = organizations.value[id]?.marksMs ?: emptyList()
    store.updateOrganization(id, groupId, marksMs)
}
