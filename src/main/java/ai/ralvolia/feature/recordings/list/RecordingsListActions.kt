/*
 * Bundles the recordings list screen's callbacks into one immutable value, so UI code can take a
 * single parameter instead of many separate lambdas. Every callback defaults to a no-op, so
 * callers supply only the ones they handle.
 */
package ai.ralvolia.feature.recordings.list

import ai.ralvolia.network.models.RecordingGroup
import ai.ralvolia.network.models.RecordingListItem

/**
 * As a data class, two instances compare equal only when each field holds the same lambda
 * reference; freshly created lambdas make otherwise identical instances differ.
 */
internal data class RecordingsListActions(
    val onRefresh: () -> Unit = {},
    val onRetry: () -> Unit = {},
    val onOpenRecording: (String) -> Unit = {},
    val onOpenDevices: () -> Unit = {},
    val onExport: () -> Unit = {},
    val onSelectAll: () -> Unit = {},
    val onToggleGroups: () -> Unit = {},
    val onToggleSearch: () -> Unit = {},
    val onCloseSearch: () -> Unit = {},
    val onSearchTextChange: (String) -> Unit = {},
    val onSelectGroup: (String?) -> Unit = {},
    val onRequestGroupDeletion: (RecordingGroup) -> Unit = {},
    val onNewGroupNameChange: (String) -> Unit = {},
    val onAddGroup: () -> Unit = {},
    val onFilterMenuExpandedChange: (Boolean) -> Unit = {},
    val onFilterChange: (RecordingsFilter) -> Unit = {},
    val onMoveToGroup: (String, String) -> Unit = { _, _ -> },
    val onRequestDelete: (RecordingListItem) -> Unit = {},
)
