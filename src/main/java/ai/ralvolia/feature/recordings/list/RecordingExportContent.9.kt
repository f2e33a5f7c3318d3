package ai.ralvolia.feature.recordings.list

import ai.ralvolia.designsystem.RalvoliaColorScheme
import ai.ralvolia.designsystem.RalvoliaSpacing
import ai.ralvolia.designsystem.RalvoliaTextStyles
import ai.ralvolia.feature.recordings.R
import ai.ralvolia.network.models.ExportItemStatus
import ai.ralvolia.network.models.ExportTaskSnapshot
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

// Card listing the result of every exported item, one row per item with a divider between rows.
@Composable
private fun ItemResults(
    snapshot: ExportTaskSnapshot,
    colors: RalvoliaColorScheme,
) {
    QuietCard {
        Text(
            text = stringResource(R.string.recordings_export_results_title),
            style = RalvoliaTextStyles.cardTitle,
            color = colors.contentPrimary,
        )

        // An empty item list shows the pending message instead of an empty card.
        if (snapshot.items.isEmpty()) {
            Text(
                text = stringResource(R.string.recordings_export_results_pending),
                style = RalvoliaTextStyles.body,
                color = colors.contentSecondary,
            )
        } else {
            Column {
                snapshot.items.forEachIndexed { index, item ->
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(vertical = RalvoliaSpacing.sm),
                        horizontalArrangement = Arrangement.spacedBy(RalvoliaSpacing.md),
                        verticalAlignment = Alignment.Top,
                    ) {
                        // The icon is decorative because the status title text below carries the
                        // same meaning for accessibility.
                        Icon(
                            painter = itemStatusIcon(item.status),
                            contentDescription = null,
                            modifier = Modifier.size(20.dp),
                            tint = item.status.color(colors),
                        )
                        // Weight 1f gives this column the width left after the 20dp icon and
                        // spacing, which lets a long recording id ellipsize instead of pushing the
                        // row wider.
                        Column(
                            modifier = Modifier.weight(1f),
                            verticalArrangement = Arrangement.spacedBy(RalvoliaSpacing.xs),
                        ) {
                            Text(
                                text = item.recordingId,
                                style = RalvoliaTextStyles.body,
                                color = colors.contentPrimary,
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis,
                            )
                            Text(
                                text = stringResource(item.status.title),
                                style = RalvoliaTextStyles.caption,
                                color = colors.contentSecondary,
                            )
                            // Copying the property into a local lets the null-or-empty check
                            // smart-cast it to a non-null String for the Text below.
                            val errorCode = item.errorCode
                            if (item.status == ExportItemStatus.FAILED && !errorCode.isNullOrEmpty()) {
                                // The error code is selectable so it can be copied. A null or
                                // empty code on a failed item shows nothing here.
                                SelectionContainer {
                                    Text(
                                        text = errorCode,
                                        style = RalvoliaTextStyles.caption,
                                        color = colors.danger,
                                    )
                                }
                            }
                        }
                    }
                    // Dividers go only between rows, never after the last one, so three items get
                    // two dividers.
                    if (index < snapshot.items.size - 1) {
                        Divider()
                    }
                }
            }
        }
    }
}
