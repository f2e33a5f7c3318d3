package ai.ralvolia.feature.feedback

import ai.ralvolia.designsystem.RalvoliaTheme
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

@Composable
private fun DetailLine(
    title: String,
    value: String,
) {
    val c = RalvoliaTheme.colors
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.Top,
    ) {
        Text(
            text = title,
            color = c.muted,
            style = FeedbackTextStyles.footnote,
        )
        // The weighted value takes the remaining width and is right-aligned, while the title keeps
        // its natural width.
        Text(
            text = value,
            modifier = Modifier.weight(1f),
            color = c.ink,
            style = FeedbackTextStyles.footnote,
            textAlign = TextAlign.End,
        )
    }
}

@Composable
private fun ComposerButton(
    text: String,
    onClick: () -> Unit,
    enabled: Boolean = true,
    // A disabled button is drawn dimmed unless the caller says otherwise.
    dimmed: Boolean = !enabled,
    isLoading: Boolean = false,
) {
    val c = RalvoliaTheme.colors
    // Dimming fades the background to half opacity and the label only to 0.8, so the text stays
    // readable.
    val alpha = if (dimmed) 0.5f else 1f
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 50.dp)
            .clip(RoundedCornerShape(15.dp))
            .background(c.accent.copy(alpha = alpha))
            .clickable(
                enabled = enabled,
                role = Role.Button,
                onClick = onClick,
            ),
        horizontalArrangement = Arrangement.spacedBy(9.dp, Alignment.CenterHorizontally),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (isLoading) {
            FeedbackProgress(tint = Color.White, size = 18.dp)
        }
        Text(
            text = text,
            color = Color.White.copy(alpha = if (dimmed) 0.8f else 1f),
            style = FeedbackTextStyles.subheadlineSemibold,
        )
    }
}

@Composable
private fun ActionArea(
    state: FeedbackComposerState,
    actions: FeedbackComposerActions,
) {
    val c = RalvoliaTheme.colors
    if (state.isIssue) {
        // The hint explains why the button below stays disabled, since submitting needs
        // authentication.
        if (!state.isAuthenticated) {
            Text(
                text = stringResource(R.string.feedback_sign_in_before_submit),
                color = c.accent,
                style = FeedbackTextStyles.subheadline,
            )
        }
        // While submitting, the button is disabled but not dimmed, so it keeps full color under
        // the spinner. It is dimmed only when review is impossible or the user is signed out.
        ComposerButton(
            text = stringResource(
                when {
                    state.isSubmitting -> R.string.feedback_submitting
                    state.reviewing -> R.string.feedback_submit
                    else -> R.string.feedback_review
                }
            ),
            onClick = actions.onPrimary,
            enabled = !state.isSubmitting && state.canReview && state.isAuthenticated,
            dimmed = !state.canReview || !state.isAuthenticated,
            isLoading = state.isSubmitting,
        )
        // Issue feedback returns here, so the share button or hint never appears for an issue.
        return
    }

    if (state.canShare) {
        ComposerButton(
            text = stringResource(R.string.feedback_share_with),
            onClick = actions.onShare,
        )
    } else {
        Text(
            text = stringResource(R.string.feedback_share_choose_first),
            color = c.muted,
            style = FeedbackTextStyles.footnote,
        )
    }
}
