package ai.ralvolia.feature.recordings.list

import ai.ralvolia.designsystem.RalvoliaLayout
import ai.ralvolia.designsystem.RalvoliaSpacing
import ai.ralvolia.designsystem.RalvoliaTextStyles
import ai.ralvolia.designsystem.RalvoliaTheme
import ai.ralvolia.designsystem.QuietCard
import ai.ralvolia.designsystem.QuietCardEmphasis
import ai.ralvolia.feature.recordings.R
import ai.ralvolia.network.models.ExportTaskSnapshot
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

@Composable
private fun TaskStatus(snapshot: ExportTaskSnapshot) {
    val colors = RalvoliaTheme.colors
    QuietCard(emphasis = QuietCardEmphasis.Strong) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(RalvoliaSpacing.md),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(
                painter = taskStatusIcon(snapshot.status),
                contentDescription = null,
                modifier = Modifier.size(RalvoliaLayout.iconRegular + 4.dp),
                tint = snapshot.status.color(colors),
            )
            Column(
                verticalArrangement = Arrangement.spacedBy(RalvoliaSpacing.xs),
                horizontalAlignment = Alignment.Start,
            ) {
                Text(
                    text = stringResource(snapshot.status.title),
                    color = colors.contentPrimary,
                    style = RalvoliaTextStyles.cardTitle,
                )
                Text(
                    text = stringResource(
                        if (snapshot.status.isTerminal) {
                            R.string.recordings_export_task_finished
                        } else {
                            R.string.recordings_export_task_processing
                        },
                    ),
                    color = colors.contentSecondary,
                    style = RalvoliaTextStyles.secondary,
                )
            }
        }
        // The bar is indeterminate, with no progress value, so it animates until the status
        // becomes terminal and the card re-composes without it.
        if (!snapshot.status.isTerminal) {
            LinearProgressIndicator(
                modifier = Modifier.fillMaxWidth(),
                color = colors.accent,
                trackColor = colors.accent.copy(alpha = 0.2f),
            )
        }
    }
}

@Composable
private fun ItemResults(snapshot: ExportTaskSnapshot) {
    val colors = RalvoliaTheme.colors
    QuietCard {
        snapshot.items.forEachIndexed { index, item ->
            if (index > 0) {
                HorizontalDivider(color = colors.borderMuted)
            }
            Row(
                horizontalArrangement = Arrangement.spacedBy(RalvoliaSpacing.md),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Icon(
                    painter = itemStatusIcon(item.status),
                    contentDescription = null,
                    modifier = Modifier.size(RalvoliaLayout.iconRegular),
                    tint = item.status.color(colors),
                )
                Column(
                    modifier = Modifier.fillMaxWidth(),
                    verticalArrangement = Arrangement.spacedBy(RalvoliaSpacing.xxs),
                    horizontalAlignment = Alignment.Start,
                ) {
                    Text(
                        text = "Recording ${item.recordingId}",
                        color = colors.contentPrimary,
                        style = RalvoliaTextStyles.secondaryEmphasized,
                    )
                    Text(
                        text = item.message?.let { stringResource(R.string.recordings_export_item_failed, it) }
                            ?: stringResource(R.string.recordings_export_item_completed),
                        color = colors.contentSecondary,
                        style = RalvoliaTextStyles.supporting,
                    )
                }
            }
        }
    }
}
