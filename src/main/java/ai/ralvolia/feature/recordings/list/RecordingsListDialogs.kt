/*
 * Builds the delete confirmation dialogs for the recordings list: one for a single recording and
 * one for a named group. Each dialog function wraps its card in ConfirmationDialog, which ignores
 * outside dismissal while state.isDeleting is true. Each card turns a DeleteConfirmationState into
 * texts, an optional notice and button state, then passes everything to the shared
 * ConfirmationCard. The cards are internal and take a modifier, so they can be placed without the
 * dialog wrapper. ConfirmationCard draws the layout and enables or disables both buttons from
 * isOnline and isBusy.
 */
package ai.ralvolia.feature.recordings.list

import ai.ralvolia.designsystem.InlineNotice
import ai.ralvolia.designsystem.RalvoliaControlHeight
import ai.ralvolia.designsystem.RalvoliaIcons
import ai.ralvolia.designsystem.RalvoliaLayout
import ai.ralvolia.designsystem.RalvoliaRadius
import ai.ralvolia.designsystem.RalvoliaSpacing
import ai.ralvolia.designsystem.RalvoliaTextStyles
import ai.ralvolia.designsystem.RalvoliaTheme
import ai.ralvolia.designsystem.NoticeTone
import ai.ralvolia.feature.recordings.R
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.BasicAlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.graphics.vector.rememberVectorPainter
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.DialogProperties

/**
 * The same onDismiss serves both the dialog's outside-dismiss request and the card's cancel
 * button, and both are blocked while deleting.
 */
@Composable
internal fun RecordingDeleteDialog(
    state: DeleteConfirmationState,
    onDelete: () -> Unit,
    onDismiss: () -> Unit,
) {
    ConfirmationDialog(
        isBusy = state.isDeleting,
        onDismiss = onDismiss,
    ) {
        RecordingDeleteConfirmationCard(
            state = state,
            onDelete = onDelete,
            onDismiss = onDismiss,
        )
    }
}

/**
 * Picks texts from the state. Offline is checked before failure, so a device that is offline after
 * a failed attempt shows only the offline warning. The confirm label switches to the deleting text
 * while busy and has no separate retry label.
 */
@Composable
internal fun RecordingDeleteConfirmationCard(
    state: DeleteConfirmationState,
    onDelete: () -> Unit,
    onDismiss: () -> Unit,
    modifier: Modifier = Modifier,
) {
    ConfirmationCard(
        icon = rememberVectorPainter(Icons.Filled.Delete),
        title = stringResource(R.string.recordings_list_delete_title),
        subject = null,
        body = stringResource(R.string.recordings_list_delete_body),
        notice = when {
            !state.isOnline -> stringResource(R.string.recordings_list_delete_offline) to NoticeTone.Warning
            state.failed -> stringResource(R.string.recordings_list_delete_failure) to NoticeTone.Error
            else -> null
        },
        confirmTitle = stringResource(
            if (state.isDeleting) R.string.recordings_list_delete_deleting else R.string.recordings_list_delete_confirm,
        ),
        cancelTitle = stringResource(R.string.recordings_list_delete_cancel),
        isOnline = state.isOnline,
        isBusy = state.isDeleting,
        onConfirm = onDelete,
        onCancel = onDismiss,
        modifier = modifier,
    )
}

@Composable
internal fun GroupDeleteDialog(
    groupName: String,
    state: DeleteConfirmationState,
    onDelete: () -> Unit,
    onDismiss: () -> Unit,
) {
    ConfirmationDialog(
        isBusy = state.isDeleting,
        onDismiss = onDismiss,
    ) {
        GroupDeleteConfirmationCard(
            groupName = groupName,
            state = state,
            onDelete = onDelete,
            onDismiss = onDismiss,
        )
    }
}

/**
 * Shows groupName as the subject line under the title. The cancel label comes from the design
 * system's shared strings rather than this feature's resources.
 */
@Composable
internal fun GroupDeleteConfirmationCard(
    groupName: String,
    state: DeleteConfirmationState,
    onDelete: () -> Unit,
    onDismiss: () -> Unit,
    modifier: Modifier = Modifier,
) {
    ConfirmationCard(
        icon = painterResource(RalvoliaIcons.actionGroup),
        title = stringResource(R.string.recordings_list_group_delete_title),
        subject = groupName,
        body = stringResource(R.string.recordings_list_group_delete_body),
        notice = when {
            // Offline comes before failure here too, so at most one notice shows: offline gives a
            // Warning and failed while online gives an Error.
            !state.isOnline -> stringResource(R.string.recordings_list_group_delete_offline) to NoticeTone.Warning
            state.failed -> stringResource(R.string.recordings_list_group_delete_failure) to NoticeTone.Error
            else -> null
        },
        confirmTitle = stringResource(
            when {
                // Deleting is checked before failed, so a retry in progress shows the deleting
                // label rather than the retry label.
                state.isDeleting -> R.string.recordings_list_group_delete_deleting
                state.failed -> R.string.recordings_list_group_delete_retry
                else -> R.string.recordings_list_group_delete_confirm
            },
        ),
        cancelTitle = stringResource(ai.ralvolia.designsystem.R.string.common_cancel),
        isOnline = state.isOnline,
        isBusy = state.isDeleting,
        onConfirm = onDelete,
        onCancel = onDismiss,
        modifier = modifier,
    )
}

/**
 * Turning off usePlatformDefaultWidth lets the horizontal page inset set the dialog's width
 * instead of the platform's default dialog width.
 */
@Composable
private fun ConfirmationDialog(
    isBusy: Boolean,
    onDismiss: () -> Unit,
    content: @Composable () -> Unit,
) {
    BasicAlertDialog(
        // Dismissal is ignored while the deletion is in progress.
        onDismissRequest = {
            if (!isBusy) onDismiss()
        },
        modifier = Modifier.padding(horizontal = RalvoliaLayout.pageHorizontalInset),
        properties = DialogProperties(usePlatformDefaultWidth = false),
        content = content,
    )
}

/**
 * notice pairs a message with its tone, and a null subject or notice leaves that element out. The
 * caller owns all state, and this function only reports taps through onConfirm and onCancel.
 */
@Composable
private fun ConfirmationCard(
    icon: Painter,
    title: String,
    subject: String?,
    body: String,
    notice: Pair<String, NoticeTone>?,
    confirmTitle: String,
    cancelTitle: String,
    isOnline: Boolean,
    isBusy: Boolean,
    onConfirm: () -> Unit,
    onCancel: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val colors = RalvoliaTheme.colors
    // Modifier order matters: clipping before background rounds the fill, and padding after
    // verticalScroll lets the padding scroll with the content. Content taller than 560dp scrolls
    // inside the card instead of growing it.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .heightIn(max = 560.dp)
            .clip(RoundedCornerShape(RalvoliaRadius.lg))
            .background(colors.background)
            .verticalScroll(rememberScrollState())
            .padding(RalvoliaSpacing.lg),
        verticalArrangement = Arrangement.spacedBy(RalvoliaSpacing.lg),
    ) {
        Column(verticalArrangement = Arrangement.spacedBy(RalvoliaSpacing.sm)) {
            // The icon has no content description because the title beside it carries the meaning,
            // so screen readers skip it.
            Icon(
                painter = icon,
                contentDescription = null,
                modifier = Modifier.size(RalvoliaLayout.iconLarge),
                tint = colors.danger,
            )
            // Marks the title as a heading so accessibility services can jump to it.
            Text(
                title,
                modifier = Modifier.semantics { heading() },
                color = colors.contentPrimary,
                style = RalvoliaTextStyles.detailTitle,
            )
            if (subject != null) {
                Text(
                    text = subject,
                    color = colors.contentPrimary,
                    style = RalvoliaTextStyles.cardTitle,
                )
            }
            Text(
                text = body,
                color = colors.contentSecondary,
                style = RalvoliaTextStyles.body,
            )
        }
        if (notice != null) {
            InlineNotice(notice.first, notice.second)
        }
        // For example, online and idle gives an enabled danger button. Busy gives a danger
        // background that cannot be clicked, with a spinner. Offline and idle gives a
        // surfaceStrong background that cannot be clicked. The label colour depends only on
        // isOnline, so offline while busy shows secondary text on danger.
        val confirmEnabled = isOnline && !isBusy
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = RalvoliaControlHeight.regular)
                .clip(CircleShape)
                .background(
                    when {
                        confirmEnabled || isBusy -> colors.danger
                        else -> colors.surfaceStrong
                    },
                )
                .clickable(
                    enabled = confirmEnabled,
                    role = Role.Button,
                    onClick = onConfirm,
                ),
            horizontalArrangement = Arrangement.spacedBy(RalvoliaSpacing.sm, Alignment.CenterHorizontally),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Placed before the label, so Arrangement.spacedBy puts the 18dp spinner to its left
            // with small spacing, and the pair stays centred.
            if (isBusy) {
                CircularProgressIndicator(
                    modifier = Modifier.size(18.dp),
                    color = colors.onAccent,
                    strokeWidth = 2.dp,
                )
            }
            Text(
                text = confirmTitle,
                color = if (isOnline) colors.onAccent else colors.contentSecondary,
                style = RalvoliaTextStyles.cardTitle,
            )
        }
        // Cancel is disabled while busy, matching the ignored dismissal in ConfirmationDialog.
        // During a deletion the dialog can close only after the caller clears isDeleting or
        // removes it.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = RalvoliaControlHeight.regular)
                .clip(CircleShape)
                .background(colors.surfaceStrong)
                .clickable(
                    enabled = !isBusy,
                    role = Role.Button,
                    onClick = onCancel,
                ),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                text = cancelTitle,
                color = colors.contentPrimary,
                style = RalvoliaTextStyles.cardTitle,
            )
        }
    }
}
