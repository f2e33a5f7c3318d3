package ai.ralvolia.feature.recordings.list

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable

// Menu entries for moving a recording out of its group or into one of the available groups.
@Composable
private fun ColumnScope.MoveToGroupMenuItems(
    actions: ai.ralvolia.feature.recordings.list.RecordingsListActions,
    item: ai.ralvolia.network.models.RecordingListItem,
    uiState: ai.ralvolia.feature.recordings.list.RecordingsListUiState,
    menuOpen: androidx.compose.runtime.MutableState<Boolean>,
):
        kotlin.Unit {
    // The "No group" entry is always listed first, even when the recording already has no group.
    androidx.compose.material3.DropdownMenuItem(
        text = {
            androidx.compose.material3.Text(text = "No group")
        },
        onClick = androidx.compose.runtime.remember(actions, item) {
            {
                menuOpen.value = false
                // An empty group id removes the recording from its group
                actions.onMoveToGroup(item.id, "")
            }
        },
    )

    // One entry per group, in list order; with no groups only "No group" is shown.
    for (group in uiState.groups) {
        // The click lambda is remembered per actions, item and group, so it is rebuilt only when
        // one of them changes.
        androidx.compose.material3.DropdownMenuItem(
            text = {
                androidx.compose.material3.Text(text = group.name)
            },
            onClick = androidx.compose.runtime.remember(actions, item, group) {
                {
                    menuOpen.value = false
                    actions.onMoveToGroup(item.id, group.id)
                }
            },
        )
    }
}
