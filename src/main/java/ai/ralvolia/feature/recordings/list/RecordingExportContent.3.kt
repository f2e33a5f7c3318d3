package ai.ralvolia.feature.recordings.list

import ai.ralvolia.designsystem.RalvoliaColorScheme
import ai.ralvolia.designsystem.RalvoliaControlHeight
import ai.ralvolia.designsystem.RalvoliaSpacing
import ai.ralvolia.designsystem.RalvoliaTextStyles
import ai.ralvolia.feature.recordings.R
import ai.ralvolia.network.models.RecordingListItem
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import java.time.ZoneId
import java.util.Locale

/** Loaded recording selection. */
@Composable
private fun RecordingSelection(
    state: RecordingExportBuilderUiState,
    scheme: RalvoliaColorScheme,
    onToggle: (RecordingListItem) -> Unit,
    defaultTitle: String,
    locale: Locale,
    zone: ZoneId,
) {
    QuietCard {
        Row(
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Weight 1 on the title pushes the count to the trailing edge.
            Text(
                text = stringResource(R.string.recordings_export_selection_title),
                style = RalvoliaTextStyles.cardTitle,
                color = scheme.contentPrimary,
                modifier = Modifier.weight(1f),
            )
            // This counts every id in selectedIds, so it can exceed the number of rows shown,
            // including any selected recording past the first 100.
            Text(
                text = stringResource(
                    R.string.recordings_export_selection_count,
                    state.selectedIds.size,
                ),
                style = RalvoliaTextStyles.caption,
                color = scheme.contentSecondary,
            )
        }
        if (state.recordings.isEmpty()) {
            Text(
                text = stringResource(R.string.recordings_export_selection_empty),
                style = RalvoliaTextStyles.body,
                color = scheme.contentSecondary,
            )
        } else {
            // Only the first 100 recordings are offered for selection.
            val rows = state.recordings.take(100)
            Column {
                rows.forEachIndexed { index, recording ->
                    val selected = recording.id in state.selectedIds
                    // The whole row is the touch target, with a minimum control height, and acts
                    // as a checkbox. The semantics flag lets accessibility services announce
                    // whether the row is selected.
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .heightIn(min = RalvoliaControlHeight.regular)
                            .clickable(
                                role = Role.Checkbox,
                                onClick = { onToggle(recording) },
                            )
                            .semantics { this.selected = selected },
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(RalvoliaSpacing.md),
                    ) {
                        if (selected) {
                            // Both icons are decorative, since the row semantics already carry the
                            // state. They share the 22dp size so the text does not shift when
                            // toggled.
                            Icon(
                                imageVector = Icons.Filled.CheckCircle,
                                contentDescription = null,
                                modifier = Modifier.size(22.dp),
                                tint = scheme.accent,
                            )
                        } else {
                            Icon(
                                painter = painterResource(R.drawable.recordings_list_ic_circle),
                                contentDescription = null,
                                modifier = Modifier.size(22.dp),
                                tint = scheme.contentSecondary,
                            )
                        }
                        // Weight 1 gives the text column all remaining width, so a long title
                        // ellipsizes instead of pushing the icon.
                        Column(
                            modifier = Modifier
                                .weight(1f)
                                .padding(vertical = 6.dp),
                            verticalArrangement = Arrangement.spacedBy(RalvoliaSpacing.xs),
                        ) {
                            // A null or empty title falls back to defaultTitle. A title of only
                            // spaces is shown as is.
                            Text(
                                text = recording.title?.takeIf { it.isNotEmpty() } ?: defaultTitle,
                                style = RalvoliaTextStyles.body,
                                color = scheme.contentPrimary,
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis,
                            )
                            // The timestamp is formatted with the caller's locale and zone, not
                            // the device defaults read here.
                            Text(
                                text = RecordingListDisplay.shortDateTime(
                                    recording.createdAt,
                                    locale,
                                    zone,
                                ),
                                style = RalvoliaTextStyles.caption,
                                color = scheme.contentSecondary,
                            )
                        }
                    }
                    // Dividers go only between rows, never after the last: with three rows
                    // (lastIndex 2), they follow rows 0 and 1.
                    if (index < rows.lastIndex) {
                        Divider()
                    }
                }
            }
        }
    }
}
