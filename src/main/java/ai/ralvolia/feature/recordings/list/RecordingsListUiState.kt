/*
 * Holds the immutable state of the recordings list screen and derives display data from it. Each
 * recording's status combines its transcript and summary states with any manual processing entry
 * stored under its id. Group names are found by mapping the recording id to an organization, then
 * that group id to an entry in groups. The filtered method applies the selected group, the trimmed
 * search text and the status filter together, with a separate rule for device uploads.
 */
package ai.ralvolia.feature.recordings.list

import ai.ralvolia.appcore.ManualRecordingProcessingState
import ai.ralvolia.network.models.DeviceUploadItem
import ai.ralvolia.network.models.RecordingGroup
import ai.ralvolia.network.models.RecordingListItem
import ai.ralvolia.network.models.RecordingOrganization
import java.time.Instant

data class RecordingsListUiState(
    val recordings: List<RecordingListItem> = emptyList(),
    val displayedRecordings: List<RecordingListItem> = emptyList(),
    val deviceUploads: List<DeviceUploadItem> = emptyList(),
    val groups: List<RecordingGroup> = emptyList(),
    val organizations: Map<String, RecordingOrganization> = emptyMap(),
    val manualProcessing: Map<String, ManualRecordingProcessingState> = emptyMap(),
    val isLoading: Boolean = false,
    val hasError: Boolean = false,
    val isOnline: Boolean = true,
    val isDeviceOnline: Boolean = false,
    val deletingRecordingIds: Set<String> = emptySet(),
    val timeZone: String? = null,
    val now: Instant = Instant.now(),
    val usesGlobalShell: Boolean = true,
    val filter: RecordingsFilter = RecordingsFilter.All,
    val isFilterMenuExpanded: Boolean = false,
    val selectedGroupId: String? = null,
    val showsGroups: Boolean = false,
    val showsSearch: Boolean = false,
    val searchText: String = "",
    val newGroupName: String = "",
    val isRefreshing: Boolean = false
) {
    /**
     * A null hasSummary counts as no summary, and a recording missing from manualProcessing passes
     * null as its manual state.
     */
    internal fun status(item: RecordingListItem): RecordingListDisplay.Status =
        RecordingListDisplay.status(
            item.transcriptState,
            item.summaryState,
            item.hasSummary ?: false,
            manualProcessing[item.id]
        )

    fun deviceUpload(id: String): DeviceUploadItem? =
        deviceUploads.firstOrNull { it.id == id }

    fun groupName(recordingId: String): String? {
        // Yields null when there is no organization group id or when no group in the list has that
        // id.
        val groupId = organizations[recordingId]?.groupId ?: return null
        return groups.firstOrNull { it.id == groupId }?.name
    }

    fun filtered(items: List<RecordingListItem>, untitled: String): List<RecordingListItem> {
        // Because of the trim, a query of only spaces matches everything, and "  Team " searches
        // for "Team".
        val query = searchText.trim()
        return items.filter { recording ->
            val deviceUpload = deviceUpload(recording.id)
            if (deviceUpload != null) {
                // Uploads still pending on the device only appear outside groups, in the all/processing views
                selectedGroupId == null &&
                    (filter == RecordingsFilter.All || filter == RecordingsFilter.Processing) &&
                    (query.isEmpty() || (recording.title ?: "").contains(query, ignoreCase = true))
            } else {
                // While a group is selected, recordings with no organization entry are excluded.
                if (selectedGroupId != null &&
                    organizations[recording.id]?.groupId != selectedGroupId
                ) {
                    return@filter false
                }
                if (query.isNotEmpty()) {
                    // For example, the query "team" keeps an untitled recording in the group "Team
                    // sync" because its group name matches.
                    val groupName = groupName(recording.id).orEmpty()
                    val title = recording.title ?: untitled
                    if (!title.contains(query, ignoreCase = true) &&
                        !groupName.contains(query, ignoreCase = true)
                    ) {
                        return@filter false
                    }
                }
                // Status is computed only for items that passed the group and search checks.
                val status = status(recording)
                when (filter) {
                    RecordingsFilter.All -> true
                    RecordingsFilter.Complete -> status.isComplete
                    RecordingsFilter.Processing -> status.isProcessing
                    RecordingsFilter.ManualRequired -> status.isManualRequired
                }
            }
        }
    }
}
