package ai.ralvolia.feature.recordings.list

import ai.ralvolia.designsystem.RalvoliaSpacing
import ai.ralvolia.designsystem.RalvoliaTextStyles
import ai.ralvolia.designsystem.RalvoliaTheme
import ai.ralvolia.designsystem.StatusBadge
import ai.ralvolia.feature.recordings.R
import ai.ralvolia.network.models.DeviceUploadItem
import ai.ralvolia.network.models.RecordingListItem
import ai.ralvolia.network.models.RecordingOrganization
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

private val Footnote = TextStyle(fontSize = 13.sp, lineHeight = 18.sp)
private val Caption2 = TextStyle(fontSize = 11.sp, lineHeight = 13.sp)
private val SystemBody = TextStyle(fontSize = 17.sp, lineHeight = 22.sp)

/** A single recording row, drawn in either the global-shell layout or the card layout. */
@Composable
fun RecordingRow(
    item: RecordingListItem,
    organization: RecordingOrganization?,
    groupName: String?,
    state: RecordingsListUiState,
    upload: DeviceUploadItem?,
    modifier: Modifier = Modifier,
    onClick: (() -> Unit)? = null,
    onLongClick: (() -> Unit)? = null,
    onDelete: (() -> Unit)? = null,
) {
    val context = LocalContext.current
    val configuration = LocalConfiguration.current
    val locale = configuration.locales[0]
    val zone = RecordingListDisplay.zone(state.timeZone)
    val status = state.status(item)
    val rowText = RowTexts.build(context, item, organization, groupName, upload, status, locale, zone, state.now)
    val colors = RalvoliaTheme.colors
    val openLabel = stringResource(R.string.recordings_list_row_open_hint)
    val deleteLabel = stringResource(R.string.recordings_list_delete_action)
    // Uploads always get the modern summary, even in the card layout; only finished recordings
    // outside the global shell use the legacy wording.
    val description = if (state.usesGlobalShell || upload != null) rowText.modernSummary else rowText.legacySummary

    // Upload rows get no "open" action label, so accessibility services do not announce an open
    // hint for an item still being uploaded.
    val interactionModifier =
        recordingRowInteraction(
            clickLabel = description,
            clickActionLabel = if (upload == null) openLabel else null,
            onClick = onClick,
            onLongClick = onLongClick,
            deleteLabel = deleteLabel,
            onDelete = onDelete,
        )

    if (state.usesGlobalShell) {
        Column(
            modifier =
                modifier
                    .fillMaxWidth()
                    .background(colors.background)
                    .then(interactionModifier)
                    // Hairline divider along the bottom edge.
                    .drawBehind {
                        // The line is offset up by half its width because strokes are centred on
                        // the path; this keeps the full 1dp hairline inside the row bounds.
                        val strokeWidth = 1.dp.toPx()
                        drawLine(
                            color = colors.muted.copy(alpha = 0.15f),
                            start = Offset(0f, size.height - strokeWidth / 2f),
                            end = Offset(size.width, size.height - strokeWidth / 2f),
                            strokeWidth = strokeWidth,
                        )
                    }
                    .padding(vertical = 10.dp),
            verticalArrangement = Arrangement.spacedBy(5.dp),
        ) {
            // When there is no date prefix the title stands alone, so the row never starts with a
            // dangling " · ".
            val systemTitle = if (rowText.datePrefix.isEmpty()) rowText.title else "${rowText.datePrefix} · ${rowText.title}"
            Text(
                text = systemTitle,
                style = SystemBody,
                color = colors.ink,
                fontWeight = FontWeight.Medium,
            )
            Row(
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Upload rows show the file size in place of the duration. Empty parts are dropped
                // before joining, so separators never double. For example, "9:41", "" and "Team"
                // give "9:41  ·  Team".
                val metadata =
                    buildList {
                        add(rowText.time)
                        if (upload != null) {
                            rowText.uploadSize?.let(::add)
                        } else {
                            add(rowText.shortDuration)
                        }
                        groupName?.takeIf { it.isNotEmpty() }?.let(::add)
                    }.filter { it.isNotEmpty() }.joinToString("  ·  ")
                Text(
                    text = metadata,
                    style = Footnote,
                    color = colors.muted,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            if (upload != null) {
                // This requires RowTexts.build to set uploadStage whenever an upload is passed;
                // otherwise the assertion throws during composition.
                val stage = rowText.uploadStage!!
                Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    Text(
                        text = stage.title,
                        style = Footnote,
                        color = stage.color(colors),
                        fontWeight = FontWeight.Medium,
                    )
                    UploadProgressBar(upload)
                }
            } else {
                // This shadows the outer status. Here it is the modern stage text, not the value
                // from state.status(item).
                val status = rowText.modernStage
                Row(
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    Text(
                        text =
                            rowText.tags.ifEmpty {
                                stringResource(R.string.recordings_list_no_extracted_items)
                            },
                        style = Footnote,
                        color = colors.ink,
                        fontWeight = FontWeight.Medium,
                        modifier = Modifier.weight(1f),
                    )
                    Text(
                        text = status.title,
                        style = Footnote,
                        color = status.color(colors),
                        fontWeight = FontWeight.Medium,
                    )
                }
            }
        }
    } else {
        Column(
            modifier = modifier
                .fillMaxWidth()
                .background(colors.surfaceStrong)
                .then(interactionModifier)
                .padding(RalvoliaSpacing.md),
            verticalArrangement = Arrangement.spacedBy(RalvoliaSpacing.sm),
        ) {
            Text(text = rowText.title, style = RalvoliaTextStyles.cardTitle, maxLines = 1, overflow = TextOverflow.Ellipsis, color = colors.contentPrimary)
            Row(
                horizontalArrangement = Arrangement.spacedBy(RalvoliaSpacing.sm),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                if (upload != null) {
                    // Same precondition as in the global-shell layout: uploadStage must be set
                    // when upload is non-null.
                    val stage = rowText.uploadStage!!
                    Text(text = stage.title, style = RalvoliaTextStyles.secondary, color = colors.contentSecondary)
                } else {
                    Text(
                        text = stringResource(R.string.recordings_list_duration),
                        style = RalvoliaTextStyles.secondary,
                        color = colors.contentSecondary,
                    )
                    Text(
                        text = RecordingListDisplay.duration(item.durationSeconds),
                        style = RalvoliaTextStyles.secondary,
                        color = colors.contentSecondary,
                    )
                    Spacer(Modifier.weight(1f))
                    // This uses the outer state.status(item), whose title is a string resource id
                    // rather than display text.
                    StatusBadge(text = stringResource(status.title), tone = status.tone)
                }
            }
            // An empty time is skipped and a null source is dropped, so the line can hold one
            // part, two parts, or be empty.
            Text(
                text = listOfNotNull(rowText.time.takeIf { it.isNotEmpty() }, rowText.source).joinToString("  ·  "),
                style = RalvoliaTextStyles.secondary,
                color = colors.contentSecondary,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // Labels need an organization. The group name, when given, goes after the system tags.
            if (organization != null && (organization.systemTags.isNotEmpty() || groupName != null)) {
                val labels =
                    organization.systemTags
                        .plus(listOfNotNull(groupName))
                        .joinToString(" · ")
                Text(
                    text = labels,
                    style = Caption2,
                    color = colors.muted,
                )
            }
            // Upload progress takes priority. The processing bar is shown only for recordings with
            // no upload, and it has no progress value, so it runs indeterminate.
            if (upload != null) {
                UploadProgressBar(upload)
            } else if (status.isProcessing) {
                LinearProgressIndicator(
                    color = colors.warning,
                    modifier = Modifier.fillMaxWidth(),
                    trackColor = colors.warning.copy(alpha = 0.2f),
                )
            }
        }
    }
}
