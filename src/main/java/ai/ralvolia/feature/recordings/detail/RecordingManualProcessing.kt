/*
 * Renders the manual-processing section of a recording's detail screen, plus the confirmation
 * sheet that precedes a manual start. ManualProcessingCard picks one card from the submission
 * state first and, only while that is idle, from the recording's processing state. The picked card
 * is a required card with the start button, a progress card, an unknown-reason card or a failure
 * card. Failure kinds are turned into message strings by messageRes. ManualConfirmationSheet wraps
 * ManualConfirmationBody in a fully expanded modal sheet. Callers pass every action in as a
 * callback, and the sheet state is the only state these composables remember.
 */
package ai.ralvolia.feature.recordings.detail

import ai.ralvolia.appcore.ManualRecordingProcessingReason
import ai.ralvolia.appcore.ManualRecordingProcessingState
import ai.ralvolia.appcore.RecordingDetailModel.ManualSubmissionFailure
import ai.ralvolia.appcore.RecordingDetailModel.ManualSubmissionState
import ai.ralvolia.designsystem.RalvoliaControlHeight
import ai.ralvolia.designsystem.RalvoliaIcons
import ai.ralvolia.designsystem.RalvoliaLayout
import ai.ralvolia.designsystem.RalvoliaRadius
import ai.ralvolia.designsystem.RalvoliaSpacing
import ai.ralvolia.designsystem.RalvoliaTextStyles
import ai.ralvolia.designsystem.RalvoliaTheme
import ai.ralvolia.designsystem.QuietCard
import ai.ralvolia.designsystem.QuietCardEmphasis
import ai.ralvolia.designsystem.PrimaryButton
import ai.ralvolia.feature.recordings.R

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * Picks exactly one card or nothing. For example, a submission state of Idle with a processing
 * state of Processing gives the processing progress card. A submission state of Reconciling gives
 * the reconciling progress card whatever the processing state is. A processing failure reuses the
 * failure card with RETRYABLE, because that state carries no failure kind of its own.
 */
@Composable
internal fun ManualProcessingCard(
    state: RecordingDetailUiState,
    onRequestStart: () -> Unit,
    actions: RecordingDetailActions,
) {
    // An in-flight submission takes precedence over the processing state.
    when (val submission = state.manualSubmissionState) {
        // Keeps the same required card on screen while the request is in flight; isSubmitting
        // switches the button to its loading label and disables it.
        ManualSubmissionState.Submitting ->
            ManualRequiredCard(state, isSubmitting = true, onRequestStart)
        // Reconciling shares the progress card layout and differs only in its three strings.
        ManualSubmissionState.Reconciling ->
            ManualProgressCard(
                R.string.recordings_detail_long_reconciling_title,
                R.string.recordings_detail_long_reconciling_message,
                R.string.recordings_detail_long_reconciling_note,
            )
        is ManualSubmissionState.Failed ->
            ManualFailureCard(state.isOnline, submission.failure, actions)
        // Processing state is consulted only here, so any non-idle submission state hides it
        // completely.
        ManualSubmissionState.Idle -> when (val processing = state.manualProcessingState) {
            is ManualRecordingProcessingState.Required -> when (processing.reason) {
                // Only a long recording offers the start button; any other reason falls to the
                // waiting card, whose retry reloads the detail instead of starting processing.
                ManualRecordingProcessingReason.LongRecording ->
                    ManualRequiredCard(state, isSubmitting = false, onRequestStart)
                is ManualRecordingProcessingReason.Unknown ->
                    ManualUnknownReasonCard(actions.onReload)
            }
            ManualRecordingProcessingState.Processing ->
                ManualProgressCard(
                    R.string.recordings_detail_long_processing_title,
                    R.string.recordings_detail_long_processing_message,
                    R.string.recordings_detail_long_processing_note,
                )
            // RETRYABLE picks the generic failed title and message and shows a retry button that
            // is enabled only while online.
            ManualRecordingProcessingState.Failed ->
                ManualFailureCard(
                    state.isOnline,
                    ManualSubmissionFailure.RETRYABLE,
                    actions,
                )
            // A null processing state emits no composable, so the section takes no space.
            null -> Unit
        }
    }
}

/**
 * Shows the badge, the explanation, the two facts and the start button. The button label is chosen
 * in priority order: submitting, then online, then offline. The button is enabled only when
 * online, not submitting and canStartManualProcessing is true. For example, online with
 * canStartManualProcessing false shows the start label on a disabled button.
 */
@Composable
private fun ManualRequiredCard(
    state: RecordingDetailUiState,
    isSubmitting: Boolean,
    onRequestStart: () -> Unit,
) {
    val colors = RalvoliaTheme.colors
    QuietCard(emphasis = QuietCardEmphasis.Strong) {
        // Badge pill: the accent colour at 10% alpha behind accent-coloured bold caption text,
        // clipped before the background so the tint follows the rounded corners.
        Text(
            text = stringResource(R.string.recordings_detail_long_badge),
            modifier = Modifier
                .clip(RoundedCornerShape(RalvoliaRadius.md))
                .background(colors.accent.copy(alpha = 0.10f))
                .padding(RalvoliaSpacing.md),
            color = colors.accent,
            style = RalvoliaTextStyles.caption,
            fontWeight = FontWeight.Bold,
        )
        Text(
            text = stringResource(R.string.recordings_detail_long_title),
            modifier = Modifier.padding(top = RalvoliaSpacing.sm),
            color = colors.contentPrimary,
            style = RalvoliaTextStyles.cardTitle,
        )
        Text(
            text = stringResource(R.string.recordings_detail_long_reason),
            color = colors.contentPrimary,
            style = RalvoliaTextStyles.body,
        )
        Text(
            text = stringResource(R.string.recordings_detail_long_result),
            color = colors.contentSecondary,
            style = RalvoliaTextStyles.secondary,
        )
        // Offers the facts as a row first and as a column second, so narrow widths stack them
        // instead of clipping them.
        ViewThatFits(
            {
                Row(
                    verticalAlignment = Alignment.Top,
                    horizontalArrangement = Arrangement.spacedBy(RalvoliaSpacing.sm),
                ) { ManualFacts() }
            },
            {
                Column(verticalArrangement = Arrangement.spacedBy(RalvoliaSpacing.sm)) {
                    ManualFacts()
                }
            },
            Modifier.padding(vertical = RalvoliaSpacing.sm),
        )

        // The offline label is reached only when not submitting and offline, matching the disabled
        // state below.
        PrimaryButton(
            text = stringResource(
                when {
                    isSubmitting -> R.string.recordings_detail_long_submitting
                    state.isOnline -> R.string.recordings_detail_long_start
                    else -> R.string.recordings_detail_long_offline
                },
            ),
            onClick = onRequestStart,
            isLoading = isSubmitting,
            enabled = state.isOnline && !isSubmitting && state.canStartManualProcessing,
        )
        // The footnote follows connectivity alone, not the submitting flag.
        Text(
            text = stringResource(
                if (state.isOnline) {
                    R.string.recordings_detail_long_leave_note
                } else {
                    R.string.recordings_detail_long_offline_note
                },
            ),
            color = colors.contentSecondary,
            style = RalvoliaTextStyles.caption,
        )
    }
}

/**
 * Emits the two fact pills with no container of its own, so whichever Row or Column calls it
 * decides their arrangement.
 */
@Composable
internal fun ManualFacts() {
    ManualFact(R.string.recordings_detail_long_threshold_fact)
    ManualFact(R.string.recordings_detail_long_outcome_fact)
}

/**
 * A single fact pill. CircleShape on a box taller than it is wide clips to rounded ends, and the
 * minimum height keeps short text at the compact control height.
 */
@Composable
private fun ManualFact(
    titleRes: Int,
) = Box(
    modifier = Modifier
        .heightIn(min = RalvoliaControlHeight.compact)
        .clip(CircleShape)
        .background(RalvoliaTheme.colors.surface)
        .padding(horizontal = RalvoliaSpacing.md),
    contentAlignment = Alignment.CenterStart,
) {
    Text(
        text = stringResource(titleRes),
        color = RalvoliaTheme.colors.contentPrimary,
        style = RalvoliaTextStyles.caption,
        fontWeight = FontWeight.SemiBold,
    )
}


/**
 * Shared by the reconciling and processing states. The title is resolved once because it is both
 * the heading and the accessibility description of the progress bar, which otherwise has no label.
 */
@Composable
private fun ManualProgressCard(
    titleRes: Int,
    messageRes: Int,
    noteRes: Int,
) {
    val colors = RalvoliaTheme.colors
    val title = stringResource(titleRes)
    QuietCard(emphasis = QuietCardEmphasis.Strong) {
        IconTile(DetailIcons.started, colors.accent)
        Text(
            text = title,
            modifier = Modifier.padding(top = RalvoliaSpacing.sm),
            color = colors.contentPrimary,
            style = RalvoliaTextStyles.cardTitle,
        )
        Text(
            text = stringResource(messageRes),
            color = colors.contentPrimary,
            style = RalvoliaTextStyles.body,
        )
        // No progress value is passed, so the bar runs indeterminately; the track is the accent
        // colour at 20% alpha.
        LinearProgressIndicator(
            modifier = Modifier
                .fillMaxWidth()
                .semantics { contentDescription = title },
            color = colors.accent,
            trackColor = colors.accent.copy(alpha = 0.20f),
        )
        Text(
            text = stringResource(noteRes),
            color = colors.contentSecondary,
            style = RalvoliaTextStyles.caption,
        )
    }
}

/**
 * Shown when the recording needs manual processing for a reason this screen cannot handle. It
 * gives no start option, only a retry that calls the supplied callback.
 */
@Composable
private fun ManualUnknownReasonCard(onRetry: () -> Unit) {
    val colors = RalvoliaTheme.colors
    QuietCard(emphasis = QuietCardEmphasis.Strong) {
        // Decorative icon: a null content description keeps screen readers on the title and
        // message.
        Icon(
            painterResource(RalvoliaIcons.actionClock),
            contentDescription = null,
            modifier = Modifier.size(RalvoliaLayout.iconLarge),
            tint = colors.contentSecondary,
        )
        Text(
            text = stringResource(R.string.recordings_detail_long_waiting_title),
            color = colors.contentPrimary,
            style = RalvoliaTextStyles.cardTitle,
        )
        Text(
            text = stringResource(R.string.recordings_detail_long_waiting_message),
            color = colors.contentSecondary,
            style = RalvoliaTextStyles.body,
        )
        // The retry label comes from the design system module's resources, not this feature's.
        TextAction(stringResource(ai.ralvolia.designsystem.R.string.common_retry), onRetry)
    }
}

/**
 * Two branches keyed on QUOTA_EXCEEDED. A quota failure gets its own title and a tappable box that
 * opens quota management, and that box is never disabled by connectivity. Every other failure gets
 * the generic failed title and a retry button that is enabled only while isOnline is true. The
 * body message comes from messageRes for all four kinds.
 */
@Composable
private fun ManualFailureCard(
    isOnline: Boolean,
    failure: ManualSubmissionFailure,
    actions: RecordingDetailActions,
) {
    val colors = RalvoliaTheme.colors
    QuietCard(emphasis = QuietCardEmphasis.Strong) {
        IconTile(DetailIcons.exclamation, colors.danger)
        Text(
            text = stringResource(
                if (
                    failure == ManualSubmissionFailure.QUOTA_EXCEEDED
                ) {
                    R.string.recordings_detail_long_quota_title
                } else {
                    R.string.recordings_detail_long_failed_title
                },
            ),
            color = colors.contentPrimary,
            style = RalvoliaTextStyles.cardTitle,
        )
        Text(
            text = stringResource(failure.messageRes()),
            color = colors.contentSecondary,
            style = RalvoliaTextStyles.body,
        )
        if (failure == ManualSubmissionFailure.QUOTA_EXCEEDED) {
            // Styled as a flat button: clickable with the Button role, and the minimum regular
            // height keeps the touch target at control size.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = RalvoliaControlHeight.regular)
                    .clip(RoundedCornerShape(RalvoliaRadius.md))
                    .background(colors.background)
                    .clickable(role = Role.Button, onClick = actions.onOpenQuota),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    text = stringResource(R.string.recordings_detail_long_quota_manage),
                    color = colors.accent,
                    style = RalvoliaTextStyles.cardTitle,
                )
            }
        } else {
            PrimaryButton(
                text = stringResource(R.string.recordings_detail_long_retry),
                onClick = actions.onRetryManualProcessing,
                enabled = isOnline,
            )
        }
    }
}

/**
 * Maps every failure kind to its body text. Because this when is an expression over the enum,
 * adding a constant will not compile until a branch is added here. OFFLINE reuses the same offline
 * note that the required card shows under its button.
 */
fun ManualSubmissionFailure.messageRes(): Int = when (this) {
    ManualSubmissionFailure.OFFLINE ->
        R.string.recordings_detail_long_offline_note
    ManualSubmissionFailure.QUOTA_EXCEEDED ->
        R.string.recordings_detail_long_quota_message
    ManualSubmissionFailure.RETRYABLE ->
        R.string.recordings_detail_long_failed_message
    ManualSubmissionFailure.COULD_NOT_VERIFY ->
        R.string.recordings_detail_long_reconciling_failed
}

/**
 * Square tile tinted with the icon colour at 10% alpha, so the error and progress cards share one
 * shape with different colours; the icon is decorative.
 */
@Composable
private fun IconTile(vector: ImageVector, tint: Color) {
    Box(
        modifier = Modifier
            .size(RalvoliaControlHeight.regular)
            .clip(RoundedCornerShape(RalvoliaRadius.md))
            .background(tint.copy(alpha = 0.10f)),
        contentAlignment = Alignment.Center,
    ) {
        Icon(
            vector,
            contentDescription = null,
            modifier = Modifier.size(RalvoliaLayout.iconRegular),
            tint = tint,
        )
    }
}

/**
 * Skipping the partially expanded state opens the sheet straight to full height. Any dismissal,
 * such as a scrim tap, a swipe or back, calls onCancel, the same path as the cancel button.
 * Navigation-bar padding is added here, not in the body, so the body can be shown without insets.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ManualConfirmationSheet(
    title: String?,
    durationSeconds: Double?,
    onCancel: () -> Unit,
    onConfirm: () -> Unit,
) {
    val colors = RalvoliaTheme.colors
    val state = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    ModalBottomSheet(
        onDismissRequest = onCancel,
        sheetState = state,
        shape = RoundedCornerShape(topStart = RalvoliaRadius.sheet, topEnd = RalvoliaRadius.sheet),
        containerColor = colors.surface,
        scrimColor = colors.modalScrim,
    ) {
        ManualConfirmationBody(
            title,
            durationSeconds,
            onCancel,
            onConfirm,
            Modifier.navigationBarsPadding(),
        )
    }
}

/**
 * A null title falls back to the untitled string. The duration appears twice: formatted by
 * shortDuration inside the title string resource, and by DetailFormat.duration in the summary box.
 * Both formatters receive the value as given, including null.
 */
@Composable
fun ManualConfirmationBody(
    title: String?,
    durationSeconds: Double?,
    onCancel: () -> Unit,
    onConfirm: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val colors = RalvoliaTheme.colors
    val untitled = stringResource(R.string.recordings_detail_untitled)
    Column(
        modifier.fillMaxWidth()
            .background(colors.surface)
            .padding(RalvoliaSpacing.lg),
        verticalArrangement = Arrangement.spacedBy(RalvoliaSpacing.md),
    ) {
        Text(
            stringResource(R.string.recordings_detail_long_confirm_eyebrow),
            color = colors.accent,
            style = RalvoliaTextStyles.caption,
            fontWeight = FontWeight.Bold,
        )
        Text(
            stringResource(
                R.string.recordings_detail_long_confirm_title,
                shortDuration(durationSeconds),
            ),
            color = colors.contentPrimary,
            style = RalvoliaTextStyles.cardTitle,
        )
        Text(
            stringResource(R.string.recordings_detail_long_confirm_body),
            color = colors.contentSecondary,
            style = RalvoliaTextStyles.body,
        )
        Box(
            Modifier.fillMaxWidth()
                .heightIn(min = RalvoliaControlHeight.compact)
                .clip(RoundedCornerShape(RalvoliaRadius.md)).background(colors.background)
                .padding(horizontal = RalvoliaSpacing.md),
            contentAlignment = Alignment.CenterStart,
        ) {
            // Summary line in the form title, middle dot, duration.
            Text(
                "${title ?: untitled} · ${DetailFormat.duration(durationSeconds)}",
                color = colors.contentSecondary,
                style = RalvoliaTextStyles.secondary,
            )
        }
        // Buttons side by side when they fit, otherwise stacked.
        ViewThatFits(
            {
                // Equal weights split the row width evenly between the two buttons whatever their
                // label lengths.
                Row(
                    Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(RalvoliaSpacing.sm),
                    verticalAlignment = Alignment.Top,
                ) {
                    CancelButton(onCancel, Modifier.weight(1f))
                    PrimaryButton(
                        stringResource(R.string.recordings_detail_long_confirm_confirm),
                        onConfirm,
                        Modifier.weight(1f),
                    )
                }
            },
            {
                Column(verticalArrangement = Arrangement.spacedBy(RalvoliaSpacing.sm)) {
                    CancelButton(onCancel, Modifier.fillMaxWidth())
                    PrimaryButton(
                        stringResource(R.string.recordings_detail_long_confirm_confirm),
                        onConfirm,
                    )
                }
            },
        )
    }
}

/**
 * Cancel button drawn by hand so it looks secondary next to PrimaryButton. The clickable modifier
 * sits before the padding, so the padded area is part of the tap target too.
 */
@Composable
private fun CancelButton(onCancel: () -> Unit, modifier: Modifier) = Box(
    modifier.heightIn(min = RalvoliaControlHeight.regular).clip(
        RoundedCornerShape(RalvoliaRadius.md),
    ).background(RalvoliaTheme.colors.surfaceStrong)
        .clickable(role = Role.Button, onClick = onCancel)
        .padding(horizontal = RalvoliaSpacing.md),
    contentAlignment = Alignment.Center,
) {
    Text(
        stringResource(R.string.recordings_detail_long_confirm_cancel),
        color = RalvoliaTheme.colors.contentPrimary,
        style = RalvoliaTextStyles.cardTitle,
    )
}

/**
 * Text-only action with a minimum 48dp touch height. When disabled, the click is turned off and
 * the text drops to the secondary colour at 60% alpha, so there is visible feedback without a
 * button container.
 */
@Composable
fun TextAction(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    style: TextStyle = RalvoliaTextStyles.secondary,
    weight: FontWeight = FontWeight.SemiBold,
) {
    Box(
        modifier = modifier
            .heightIn(min = 48.dp)
            .clickable(enabled = enabled, role = Role.Button, onClick = onClick),
        contentAlignment = Alignment.CenterStart,
    ) {
        Text(
            text = text,
            color = if (enabled) {
                RalvoliaTheme.colors.accent
            } else {
                RalvoliaTheme.colors.contentSecondary.copy(alpha = 0.6f)
            },
            style = style,
            fontWeight = weight,
        )
    }
}
