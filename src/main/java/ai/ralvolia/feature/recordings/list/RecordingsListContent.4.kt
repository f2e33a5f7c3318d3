package ai.ralvolia.feature.recordings.list

import ai.ralvolia.designsystem.RalvoliaIcon
import ai.ralvolia.designsystem.RalvoliaIcons
import ai.ralvolia.designsystem.RalvoliaLayout
import ai.ralvolia.designsystem.RalvoliaTheme
import ai.ralvolia.feature.recordings.R
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

private val Callout = TextStyle(fontSize = 16.sp, lineHeight = 21.sp)

private val Footnote = TextStyle(fontSize = 13.sp, lineHeight = 18.sp)

@Composable
private fun FilterBar(
    state: RecordingsListUiState,
    actions: RecordingsListActions,
    untitled: String,
    modifier: Modifier = Modifier,
) {
    // Colors are read here during composition, because the drawBehind lambda runs at draw time,
    // where they cannot be read.
    val colors = RalvoliaTheme.colors
    // Resolved outside the semantics block because stringResource is composable and that block is
    // not.
    val filterDescription = stringResource(R.string.recordings_list_filter_accessibility)
    Column(
        modifier = modifier
            .fillMaxWidth()
            .semantics { contentDescription = filterDescription },
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // All counts as selected only while no group id is set. Choosing a group deselects it.
            val isAllSelected = state.selectedGroupId == null
            Box(
                modifier = Modifier
                    .heightIn(min = RalvoliaLayout.minimumTouchTarget)
                    .clickable(
                        role = Role.Tab,
                        onClick = actions.onSelectAll,
                    )
                    .semantics { selected = isAllSelected },
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    text = stringResource(R.string.recordings_list_tab_all),
                    modifier = Modifier.drawBehind {
                        // Underline below the label while the tab is selected
                        if (isAllSelected) {
                            val strokeWidth = 2.dp.toPx()
                            // The underline is centred 22dp below the label's vertical centre, so
                            // it is drawn outside the text bounds. At density 1 with a 21px-high
                            // label: 10.5 + 22 - 1 = 31.5, so the 2px stroke covers 30.5 to 32.5.
                            val y = size.height / 2f + 22.dp.toPx() - strokeWidth / 2f
                            drawLine(
                                color = colors.accent,
                                start = Offset(0f, y),
                                end = Offset(size.width, y),
                                strokeWidth = strokeWidth,
                            )
                        }
                    },
                    color = colors.ink,
                    style = Callout,
                    fontWeight = if (isAllSelected) FontWeight.SemiBold else FontWeight.Medium,
                )
            }

            // Uses a button role with no selected state, because it opens and closes the panel
            // rather than acting as a tab.
            Row(
                modifier = Modifier
                    .padding(start = 20.dp)
                    .heightIn(min = RalvoliaLayout.minimumTouchTarget)
                    .clickable(
                        role = Role.Button,
                        onClick = actions.onToggleGroups,
                    ),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                RalvoliaIcon(
                    icon = RalvoliaIcons.actionGroup,
                    size = 16.dp,
                    tint = colors.ink,
                )
                Text(
                    text = stringResource(R.string.recordings_list_tab_groups),
                    color = colors.ink,
                    style = Callout,
                    fontWeight = FontWeight.Medium,
                )
            }

            // Pushes the menu and the search toggle to the end of the row.
            Spacer(Modifier.weight(1f))

            // Only in the global shell does the export menu sit in this row. Otherwise the count
            // row below carries the status filter instead.
            if (state.usesGlobalShell) {
                MoreActionsMenu(
                    state.isOnline,
                    actions.onExport,
                )
            }

            Box(
                modifier = Modifier
                    .size(RalvoliaLayout.minimumTouchTarget)
                    .clickable(
                        role = Role.Button,
                        onClick = actions.onToggleSearch,
                    ),
                contentAlignment = Alignment.Center,
            ) {
                // The description follows the same flag as the icon, so screen readers announce
                // what a tap will do: close when the field is open, open otherwise.
                val searchDescription =
                    stringResource(
                        if (state.showsSearch) {
                            R.string.recordings_list_search_close
                        } else {
                            R.string.recordings_list_search_open
                        },
                    )
                if (state.showsSearch) {
                    Icon(
                        painter = painterResource(RalvoliaIcons.actionClose),
                        contentDescription = searchDescription,
                        modifier = Modifier.size(20.dp),
                        tint = colors.ink,
                    )
                } else {
                    Icon(
                        painter = painterResource(RalvoliaIcons.utilitySearch),
                        contentDescription = searchDescription,
                        modifier = Modifier.size(18.dp),
                        tint = colors.ink,
                    )
                }
            }
        }

        if (state.showsSearch) {
            SearchField(
                state.searchText,
                actions,
            )
        }

        if (state.showsGroups) {
            GroupsPanel(
                state = state,
                actions = actions,
            )
        }

        // The caption shows only when the selected id matches a loaded group. A stale id shows no
        // caption, and the All tab also stays unselected because the id is still non-null.
        state.selectedGroupId?.let { selectedGroupId ->
            state.groups.firstOrNull { it.id == selectedGroupId }?.name?.let { name ->
                Text(
                    text = name,
                    color = colors.muted,
                    style = Footnote,
                )
            }
        }

        if (!state.usesGlobalShell) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    text = state.filtered(state.recordings, untitled).size.toString(),
                    color = colors.muted,
                    style = Footnote,
                )
                Text(
                    text = stringResource(R.string.recordings_list_count_label),
                    color = colors.muted,
                    style = Footnote,
                )
                Spacer(Modifier.weight(1f))
                StatusFilterMenu(
                    state = state,
                    actions = actions,
                )
            }
        }
    }
}
