package ai.ralvolia.feature.recordings.list

import ai.ralvolia.designsystem.RalvoliaControlHeight
import ai.ralvolia.designsystem.RalvoliaRadius
import ai.ralvolia.designsystem.RalvoliaSpacing
import ai.ralvolia.designsystem.RalvoliaTextStyles
import ai.ralvolia.designsystem.RalvoliaTheme
import ai.ralvolia.designsystem.PrimaryButton
import ai.ralvolia.feature.recordings.R
import ai.ralvolia.network.models.ExportTaskSnapshot
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.rememberVectorPainter
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role

// Action buttons for one export task, chosen by the task's download and terminal state.
@Composable
private fun TaskActions(
    snapshot: ExportTaskSnapshot,
    state: RecordingExportTaskUiState,
    actions: RecordingExportTaskActions,
) {
    val colors = RalvoliaTheme.colors
    // No else branch, so a terminal status that cannot download renders no actions at all.
    when {
        // Checked first, so a downloadable status gets download or share actions whatever its
        // terminal flag.
        snapshot.status.canDownload -> Column(verticalArrangement = Arrangement.spacedBy(RalvoliaSpacing.lg)) {
            // Once the file is on the device, sharing replaces downloading, so the same export is
            // not fetched again.
            if (state.isDownloaded) {
                PrimaryButton(
                    text = stringResource(R.string.recordings_export_share),
                    onClick = actions.onShare,
                    iconPainter = rememberVectorPainter(Icons.Filled.Share),
                )
            } else {
                // Disabled while downloading so onDownload cannot start a second download of the
                // same task.
                PrimaryButton(
                    text = stringResource(R.string.recordings_export_download),
                    onClick = actions.onDownload,
                    iconPainter = painterResource(R.drawable.recordings_list_ic_download),
                    isLoading = state.isDownloading,
                    enabled = !state.isDownloading,
                )
            }
            // Shown under both Share and Download.
            Text(
                text = stringResource(R.string.recordings_export_download_note),
                color = colors.contentSecondary,
                style = RalvoliaTextStyles.caption,
            )
        }

        // Only a task still in progress can be cancelled.
        !snapshot.status.isTerminal -> Box(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = RalvoliaControlHeight.regular)
                .clip(RoundedCornerShape(RalvoliaRadius.sm))
                .background(
                    if (state.isCancelling) {
                        // Half the normal tint, with enabled false below, marks a cancel request
                        // as pending and blocks repeat taps.
                        colors.danger.copy(alpha = 0.06f)
                    } else {
                        colors.danger.copy(alpha = 0.12f)
                    },
                )
                .clickable(
                    enabled = !state.isCancelling,
                    onClick = actions.onCancelTask,
                    role = Role.Button,
                ),
            contentAlignment = Alignment.Center,
        ) {
            // Label switches to the cancelling text and dims to half alpha until the state
            // changes.
            Text(
                text = stringResource(
                    if (state.isCancelling) {
                        R.string.recordings_export_cancelling
                    } else {
                        R.string.recordings_export_cancel
                    },
                ),
                color = if (state.isCancelling) {
                    colors.danger.copy(alpha = 0.5f)
                } else {
                    colors.danger
                },
                style = RalvoliaTextStyles.cardTitle,
            )
        }
    }
}
