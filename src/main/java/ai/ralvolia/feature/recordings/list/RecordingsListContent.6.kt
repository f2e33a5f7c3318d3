package ai.ralvolia.feature.recordings.list

import ai.ralvolia.designsystem.RalvoliaLayout
import ai.ralvolia.designsystem.RalvoliaTheme
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

private val Footnote = TextStyle(fontSize = 13.sp, lineHeight = 18.sp)

// Shows the current filter as a tappable label with an arrow and lists every filter in a dropdown.
@Composable
private fun StatusFilterMenu(
    state: RecordingsListUiState,
    actions: RecordingsListActions,
) {
    val colors = RalvoliaTheme.colors
    // DropdownMenu anchors to this Box, so the menu opens at the label's start edge.
    Box(contentAlignment = Alignment.TopStart) {
        // The 13sp label is smaller than a touch target, so heightIn keeps the whole row tappable
        // at the minimum size.
        Row(
            modifier =
                Modifier
                    .heightIn(min = RalvoliaLayout.minimumTouchTarget)
                    .clickable(role = Role.DropdownList) {
                        actions.onFilterMenuExpandedChange(true)
                    },
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            Text(
                text = stringResource(state.filter.title),
                color = colors.muted,
                style = Footnote,
            )
            // The arrow is decorative because the label text already names the filter.
            Icon(
                imageVector = Icons.Filled.KeyboardArrowDown,
                contentDescription = null,
                tint = colors.muted,
                modifier = Modifier.size(16.dp),
            )
        }
        // The menu's open state lives in the caller's state, not here, so dismissing must report
        // false through actions or the menu stays open.
        DropdownMenu(
            expanded = state.isFilterMenuExpanded,
            onDismissRequest = { actions.onFilterMenuExpandedChange(false) },
            containerColor = colors.card,
        ) {
            // Tapping an item closes the menu before applying the filter, so the menu never stays
            // open after a change. Picking the current filter still calls onFilterChange.
            RecordingsFilter.entries.forEach { filter ->
                DropdownMenuItem(
                    text = { Text(stringResource(filter.title)) },
                    // Only the selected filter gets a trailing check mark
                    trailingIcon =
                        if (filter == state.filter) {
                            {
                                Icon(
                                    imageVector = Icons.Filled.Check,
                                    contentDescription = null,
                                    modifier = Modifier.size(16.dp),
                                )
                            }
                        } else {
                            null
                        },
                    onClick = {
                        actions.onFilterMenuExpandedChange(false)
                        actions.onFilterChange(filter)
                    },
                )
            }
        }
    }
}
