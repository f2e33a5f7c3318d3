package ai.ralvolia.feature.recordings.list

import ai.ralvolia.designsystem.RalvoliaLayout
import ai.ralvolia.designsystem.RalvoliaSpacing
import ai.ralvolia.designsystem.RalvoliaTextStyles
import ai.ralvolia.designsystem.RalvoliaTheme
import ai.ralvolia.feature.recordings.R
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

/**
 * Emits, for each group in order, one header item followed by that group's rows. An empty group
 * still gets its header.
 */
private fun LazyListScope.recordingSections(
    groups: List<RecordingListDisplay.DayGroup>,
    actions: RecordingsListActions,
) {
    groups.forEach { group ->
        item(key = "header-${group.title}", contentType = "recordingSectionHeader") {
            Text(
                text = stringResource(group.title),
                modifier = Modifier.padding(bottom = RalvoliaSpacing.sm).semantics { heading() },
                color = RalvoliaTheme.colors.contentPrimary,
                style = RalvoliaTextStyles.cardTitle,
            )
        }
        // Row ids must be unique across all groups, not just within one group, since each key
        // includes only the id.
        items(group.rows, key = { "row-${it.id}" }, contentType = { "recordingRow" }) { row ->
            RecordingRow(row, actions, Modifier.padding(horizontal = RalvoliaSpacing.lg))
        }
    }
}

@Composable
private fun RecordingsHeader(
    state: RecordingsListUiState,
    actions: RecordingsListActions,
    modifier: Modifier = Modifier,
) {
    val colors = RalvoliaTheme.colors
    Column(
        modifier = modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(RalvoliaSpacing.sm),
        horizontalAlignment = Alignment.Start,
    ) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
            Text(
                text = stringResource(R.string.recordings_list_title),
                modifier = Modifier.weight(1f).semantics { heading() },
                color = colors.contentPrimary,
                style = RalvoliaTextStyles.screenTitle,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            Spacer(Modifier.width(12.dp))
            DeviceStatusLink(
                isOnline = state.isDeviceOnline,
                onClick = actions.onOpenDevices,
            )
        }
        // The subtitle is left out only under the ManualRequired filter.
        if (state.filter != RecordingsFilter.ManualRequired) {
            Text(
                text = stringResource(R.string.recordings_list_subtitle),
                color = colors.contentSecondary,
                style = RalvoliaTextStyles.body,
            )
        }
        // Export is dimmed and disabled while offline
        val exportTint =
            if (state.isOnline) {
                colors.accent
            } else {
                // The alpha only changes how it looks. The clickable below, with enabled =
                // isOnline, is what blocks taps.
                colors.accent.copy(alpha = 0.4f)
            }
        // The minimum height keeps a touch target of usable size around the 16dp icon.
        Row(
            modifier =
                Modifier
                    .heightIn(min = RalvoliaLayout.minimumTouchTarget)
                    .clickable(
                        enabled = state.isOnline,
                        role = Role.Button,
                        onClick = actions.onExport,
                    ),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(RalvoliaSpacing.xs),
        ) {
            Icon(
                imageVector = Icons.Filled.Share,
                contentDescription = null,
                modifier = Modifier.size(16.dp),
                tint = exportTint,
            )
            Text(
                text = stringResource(R.string.recordings_export_action),
                color = exportTint,
                fontWeight = FontWeight.SemiBold,
                style = RalvoliaTextStyles.secondary,
            )
        }
    }
}
