package ai.ralvolia.feature.recordings.list

import ai.ralvolia.designsystem.RalvoliaLoadingIndicator
import ai.ralvolia.designsystem.RalvoliaTextStyles
import ai.ralvolia.designsystem.RalvoliaTheme
import ai.ralvolia.designsystem.QuietCard
import ai.ralvolia.feature.recordings.R
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.material3.SegmentedButton
import androidx.compose.material3.SegmentedButtonDefaults
import androidx.compose.material3.SingleChoiceSegmentedButtonRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

@Composable
private fun ModePicker(
    mode: ExportSelectionMode,
    onChange: (ExportSelectionMode) -> Unit,
) {
    val colors = RalvoliaTheme.colors
    SingleChoiceSegmentedButtonRow(modifier = Modifier.fillMaxWidth()) {
        // The shape index and count come from the same entries list, so only the first and last
        // buttons get the outer rounded corners. Adding a mode updates this automatically.
        ExportSelectionMode.entries.forEachIndexed { index, item ->
            val onClick = remember(onChange, item) { { onChange(item) } }
            SegmentedButton(
                selected = mode == item,
                onClick = onClick,
                shape = SegmentedButtonDefaults.itemShape(
                    index = index,
                    count = ExportSelectionMode.entries.size,
                ),
                colors = SegmentedButtonDefaults.colors(
                    activeContainerColor = colors.card,
                    activeContentColor = colors.contentPrimary,
                    activeBorderColor = colors.border,
                    inactiveContainerColor = colors.surfaceStrong,
                    inactiveContentColor = colors.contentPrimary,
                    inactiveBorderColor = colors.border,
                ),
                icon = {},
            ) {
                val label = stringResource(
                    when (item) {
                        ExportSelectionMode.Recordings -> R.string.recordings_export_mode_recordings
                        ExportSelectionMode.TimeRange -> R.string.recordings_export_mode_time_range
                    },
                )
                Text(
                    text = label,
                    style = RalvoliaTextStyles.secondary,
                    fontWeight = if (mode == item) FontWeight.SemiBold else FontWeight.Normal,
                )
            }
        }
    }
}

@Composable
private fun RecordingSelection(
    state: RecordingExportBuilderUiState,
    onToggle: (String) -> Unit,
) {
    val colors = RalvoliaTheme.colors
    val configuration = LocalConfiguration.current
    // Only the first configured locale is used for formatting.
    val locale = configuration.locales[0]
    val zone = RecordingListDisplay.zone(state.timeZone)
    val untitled = stringResource(R.string.recordings_list_untitled)
    QuietCard {
        when (state.recordingsState) {
            RecordingExportRecordingsState.Loading -> Row(
                verticalAlignment = Alignment.CenterVertically,
            ) {
                RalvoliaLoadingIndicator(modifier = Modifier.size(32.dp))
            }

            RecordingExportRecordingsState.Error -> Column(
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                Text(
                    text = stringResource(R.string.recordings_export_recordings_error),
                    style = RalvoliaTextStyles.body,
                )
                TextButton(onClick = state.onRetryRecordings) {
                    Text(text = stringResource(R.string.common_retry))
                }
            }

            RecordingExportRecordingsState.Empty -> Text(
                text = stringResource(R.string.recordings_export_recordings_empty),
                style = RalvoliaTextStyles.secondary,
            )

            RecordingExportRecordingsState.Content -> Column(
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                state.recordings.forEach { recording ->
                    val summary = remember(untitled, locale, zone, recording) {
                        recording.exportSelectionSummary(
                            untitled = untitled,
                            locale = locale,
                            zone = zone,
                        )
                    }
                    val subtitle = remember(summary) {
                        // Null parts are skipped, so a recording with only a creation time shows
                        // just that time without a separator. If both are null, the subtitle is
                        // empty and the accessibility label ends in ", ".
                        listOfNotNull(summary.location, summary.createdAt).joinToString("  •  ")
                    }
                    val selected = recording.id in state.selectedRecordingIds
                    // The checkbox value is ignored because toggling flips membership in
                    // selectedRecordingIds, so the checkbox and the row click do the same thing.
                    val onSelectedChange = remember(onToggle, recording.id) {
                        { _: Boolean -> onToggle(recording.id) }
                    }
                    val onClick = remember(onToggle, recording.id) {
                        { onToggle(recording.id) }
                    }
                    RecordingExportSelectionRow(
                        title = summary.title,
                        subtitle = subtitle,
                        durationLabel = summary.durationLabel,
                        selected = selected,
                        onSelectedChange = onSelectedChange,
                        onClick = onClick,
                        accessibilityLabel = "${summary.title}, $subtitle",
                    )
                }
            }
        }
    }
}
