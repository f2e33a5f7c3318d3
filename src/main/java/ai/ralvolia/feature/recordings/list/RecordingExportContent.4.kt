package ai.ralvolia.feature.recordings.list

import ai.ralvolia.designsystem.RalvoliaTextStyles
import ai.ralvolia.designsystem.RalvoliaTheme
import ai.ralvolia.designsystem.QuietCard
import ai.ralvolia.feature.recordings.R
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

/**
 * Each row's bounds come from the other row's current value, so the bounds passed describe start ≤
 * end ≤ now.
 */
@Composable
private fun TimeRangeSelection(
    state: RecordingExportBuilderUiState,
    actions: RecordingExportBuilderActions,
) {
    val colors = RalvoliaTheme.colors
    // Both rows share one zone resolved from the picker zone, so start and end are shown and
    // picked in the same zone.
    val zone = RecordingListDisplay.zone(state.pickerZone)
    QuietCard {
        Text(
            text = stringResource(R.string.recordings_export_range_title),
            style = RalvoliaTextStyles.cardTitle,
            color = colors.contentPrimary,
        )
        // Start: no lower bound, capped by the current range end.
        DateTimeRow(
            stringResource(R.string.recordings_export_range_from),
            state.rangeStart,
            null,
            state.rangeEnd,
            zone,
            actions.onRangeStartChange,
        )
        // End: bounded by the range start and the current time.
        DateTimeRow(
            stringResource(R.string.recordings_export_range_to),
            state.rangeEnd,
            state.rangeStart,
            state.now,
            zone,
            actions.onRangeEndChange,
        )
        Text(
            text = stringResource(R.string.recordings_export_range_recent_auth_note),
            style = RalvoliaTextStyles.caption,
            color = colors.contentSecondary,
        )
    }
}
