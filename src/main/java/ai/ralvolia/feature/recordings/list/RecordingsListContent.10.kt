package ai.ralvolia.feature.recordings.list

import ai.ralvolia.designsystem.RalvoliaColorScheme
import ai.ralvolia.designsystem.RalvoliaIcon
import ai.ralvolia.designsystem.RalvoliaIcons
import ai.ralvolia.designsystem.RalvoliaLayout
import ai.ralvolia.designsystem.RalvoliaSpacing
import ai.ralvolia.designsystem.RalvoliaTextStyles
import ai.ralvolia.designsystem.RalvoliaTheme
import ai.ralvolia.feature.recordings.R
import ai.ralvolia.network.models.RecordingListItem
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource

/**
 * When isFiltered is true, the filter icon and filter-specific title and message replace the
 * default waveform copy, keeping the same three-part layout.
 */
@Composable
internal fun ColumnScope.EmptyStateContent(isFiltered: Boolean, scheme: RalvoliaColorScheme) {
    Column(verticalArrangement = Arrangement.spacedBy(RalvoliaSpacing.md)) {
        RalvoliaIcon(
            icon = if (isFiltered) RalvoliaIcons.ActionFilter else RalvoliaIcons.ActionWaveform,
            size = RalvoliaLayout.iconLarge,
            tint = scheme.accent,
        )
        Text(
            stringResource(
                if (isFiltered) {
                    R.string.recordings_list_empty_filter_title
                } else {
                    R.string.recordings_list_empty_title
                },
            ),
            style = RalvoliaTextStyles.cardTitle,
            color = scheme.contentPrimary,
        )
        Text(
            stringResource(
                if (isFiltered) {
                    R.string.recordings_list_empty_filter_message
                } else {
                    R.string.recordings_list_empty_message
                },
            ),
            style = RalvoliaTextStyles.body,
            color = scheme.contentSecondary,
        )
    }
}

/**
 * Wraps [RecordingRow] with swipe-to-delete and a context menu anchored at the row's top-start.
 * Deleting is only offered while online and when the recording is not already being deleted.
 */
@Composable
private fun InteractiveRecordingRow(
    item: RecordingListItem,
    state: RecordingsListUiState,
    actions: RecordingsListActions,
    modifier: Modifier = Modifier,
) {
    // Each row remembers its own menu flag. The overflow button sets it and dismissal clears it.
    val menuOpen = remember { mutableStateOf(false) }
    // Both the swipe gesture and the hero-menu action depend on this flag, so going offline or
    // having the id in deletingRecordingIds turns both off together.
    val isDeletable = state.isOnline && item.id !in state.deletingRecordingIds
    // This is null when no organization is mapped to the recording's id.
    val organization = state.organizations[item.id]
    Box(modifier = modifier, contentAlignment = Alignment.TopStart) {
        RecordingSwipeToDelete(
            enabled = isDeletable,
            onDelete = { actions.onRequestDelete(item) },
        ) {
            RecordingRow(
                item,
                organization,
                state.groupName(item.id),
                state,
                null,
                onOpenRecording = { actions.onOpenRecording(item.id) },
                onOverflowClick = { menuOpen.value = true },
                onHeroMenuClick = if (isDeletable) {
                    { actions.onRequestDelete(item) }
                } else {
                    // Passing null gives RecordingRow no hero-menu handler while deletion is
                    // unavailable, rather than a handler that does nothing.
                    null
                },
            )
        }
        DropdownMenu(
            expanded = menuOpen.value,
            onDismissRequest = { menuOpen.value = false },
            containerColor = RalvoliaTheme.colors.card,
        ) {
            // The shared flag lets menu entries close the menu after acting.
            InteractiveRecordingRowMenu(item = item, state = state, actions = actions, menuOpen = menuOpen)
        }
    }
}
