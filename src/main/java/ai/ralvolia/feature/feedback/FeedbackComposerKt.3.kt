package ai.ralvolia.feature.feedback

import ai.ralvolia.designsystem.RalvoliaTheme
import ai.ralvolia.designsystem.ralvoliaDisplayHeading
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

// Confirmation after sending feedback: the report number once it was received, a queued notice otherwise.
@Composable
private fun ComposerConfirmation(
    state: FeedbackComposerState,
    actions: FeedbackComposerActions,
) {
    val colors = RalvoliaTheme.colors
    // Read once so the icon, title and body all branch on the same value. Null means the feedback
    // is only queued and has no report number yet.
    val report = state.submittedReport
    Column(
        modifier = Modifier.padding(top = 20.dp),
        verticalArrangement = Arrangement.spacedBy(20.dp),
    ) {
        FeedbackIcon(
            icon = if (report == null) FeedbackIcons.clockArrow else FeedbackIcons.checkCircle,
            tint = colors.accent,
            size = 40.dp,
        )
        Text(
            text =
                stringResource(
                    if (report == null) R.string.feedback_saved_title else R.string.feedback_received_title,
                ),
            color = colors.ink,
            style = ralvoliaDisplayHeading(27),
        )
        if (report != null) {
            // Keeps the headline size and weight but swaps in the monospaced font family, so each
            // character of the report number takes equal width.
            Text(
                text = report.reportNumber,
                color = colors.ink,
                style = FeedbackTextStyles.headline.copy(fontFamily = FeedbackTextStyles.monospaced.fontFamily),
            )
            Text(stringResource(R.string.feedback_received_body), color = colors.muted, style = FeedbackTextStyles.body)
        } else {
            Text(stringResource(R.string.feedback_queued_body), color = colors.muted, style = FeedbackTextStyles.body)
        }
        // Both the queued and received states end with these two actions.
        FeedbackTextButton(stringResource(R.string.feedback_my_feedback), actions.onOpenMyFeedback)
        ComposerButton(stringResource(R.string.feedback_done), actions.onDone)
    }
}
