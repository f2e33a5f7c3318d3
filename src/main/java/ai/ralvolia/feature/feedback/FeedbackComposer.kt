package ai.ralvolia.feature.feedback

import ai.ralvolia.designsystem.RalvoliaIcons
import ai.ralvolia.designsystem.RalvoliaLayout
import ai.ralvolia.designsystem.RalvoliaTheme
import ai.ralvolia.designsystem.ralvoliaDisplayHeading
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.ime
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Icon
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Stateless screen: all edits go out through the callbacks, and everything shown comes from state.
 * A completed report shows only the issue link, not the form.
 */
@OptIn(ExperimentalLayoutApi::class)
@Suppress("LongMethod")
@Composable
fun FeedbackComposerScreen(
    state: FeedbackComposerState,
    onBack: () -> Unit,
    onDraftChange: (String) -> Unit,
    onAllowContactChange: (Boolean) -> Unit,
    onReview: () -> Unit,
    onSubmit: () -> Unit,
    onViewOnGitHub: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val colors = RalvoliaTheme.colors
    val focusManager = LocalFocusManager.current
    // Bottom keyboard inset in pixels. It is 0 whenever the keyboard is hidden.
    val imeInset = WindowInsets.ime.getBottom(LocalDensity.current)
    var editing by remember { mutableStateOf(false) }
    // Reruns on every inset change. When the keyboard closes by any route, such as system back,
    // while the field still holds focus, focus is cleared. Without this the header would keep
    // showing Done with no keyboard open.
    LaunchedEffect(imeInset) {
        if (imeInset == 0 && editing) {
            editing = false
            focusManager.clearFocus()
        }
    }

    Scaffold(
        modifier = modifier.fillMaxSize().imePadding(),
        containerColor = colors.paper,
        topBar = {
            ComposerHeader(
                state = state,
                textFocused = editing,
                onBack = onBack,
                onDismissKeyboard = { focusManager.clearFocus() },
            )
        },
    ) { inner ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(inner)
                .padding(horizontal = 24.dp)
                .verticalScroll(rememberScrollState())
                .padding(bottom = 20.dp),
            verticalArrangement = Arrangement.spacedBy(20.dp),
        ) {
            ComposerIntroduction(state)
            if (state.completed) {
                SectionLabel(stringResource(R.string.feedback_github_issue_label))
                GitHubIssueLink(issueUrl = state.createdIssueUrl, onClick = onViewOnGitHub)
            } else {
                SectionLabel(
                    stringResource(
                        if (state.isIssue) R.string.feedback_what_happened
                        else R.string.feedback_your_thoughts
                    )
                )
                // Minimum height differs by kind: 232.dp for an issue and 156.dp for a suggestion.
                ComposerField(
                    value = state.draft,
                    onValueChange = onDraftChange,
                    minHeight = if (state.isIssue) 232.dp else 156.dp,
                    empty = if (state.isIssue) stringResource(R.string.feedback_empty_issue)
                    else stringResource(R.string.feedback_empty_suggestion),
                    enabled = !state.isSubmitting,
                    onFocusChanged = { editing = it },
                )
                ContactConsent(
                    checked = state.allowContact,
                    enabled = !state.isSubmitting,
                    state = state,
                    onCheckedChange = onAllowContactChange,
                )
                // A failure is shown only while the form is visible, never on the completed view.
                if (state.failure != null) FeedbackFailure(state.failure)
                Spacer(Modifier.weight(1f).heightIn(min = 28.dp))
            }
        }
    }
}

@Composable
private fun ComposerHeader(
    state: FeedbackComposerState,
    textFocused: Boolean,
    onBack: () -> Unit,
    onDismissKeyboard: () -> Unit,
) {
    val colors = RalvoliaTheme.colors
    // While reviewing an unsent report, back returns to the report instead of leaving.
    val backLabel = stringResource(
        if (state.reviewing && !state.completed) R.string.feedback_back_to_report
        else R.string.feedback_back_to_app
    )
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(colors.paper)
            .padding(start = 24.dp, top = 7.dp, end = 24.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Back is disabled during submission, and its icon is dimmed to match. The Box keeps at
        // least the minimum touch target and carries the accessible label, because the icon has no
        // description of its own.
        Box(
            modifier = Modifier
                .size(RalvoliaLayout.minimumTouchTarget)
                .clickable(
                    enabled = !state.isSubmitting,
                    role = Role.Button,
                    onClick = onBack,
                )
                .semantics { contentDescription = backLabel },
            contentAlignment = Alignment.CenterStart,
        ) {
            Icon(
                painter = painterResource(RalvoliaIcons.actionChevronLeft),
                contentDescription = null,
                modifier = Modifier.size(21.dp),
                tint = if (state.isSubmitting) colors.ink.copy(alpha = 0.35f) else colors.ink,
            )
        }
        Spacer(Modifier.weight(1f))
        // Done appears only while the text field is focused and clears focus to dismiss the
        // keyboard. Otherwise the wordmark takes its place.
        if (textFocused) {
            FeedbackTextButton(
                text = stringResource(R.string.feedback_done),
                onClick = onDismissKeyboard,
                modifier = Modifier.widthIn(min = RalvoliaLayout.minimumTouchTarget),
            )
        } else {
            Text(
                text = stringResource(R.string.feedback_wordmark),
                color = colors.muted,
                style = FeedbackTextStyles.composerLabel.copy(letterSpacing = 2.2.sp),
            )
        }
    }
}

@Composable
private fun ComposerIntroduction(state: FeedbackComposerState) {
    val colors = RalvoliaTheme.colors
    Column(verticalArrangement = Arrangement.spacedBy(7.dp)) {
        Text(
            text = stringResource(
                when {
                    state.reviewing -> R.string.feedback_review_title
                    state.isIssue -> R.string.feedback_report_issue
                    else -> R.string.feedback_share_title
                }
            ),
            color = colors.ink,
            style = ralvoliaDisplayHeading(27),
        )
        Text(
            text = stringResource(
                when {
                    state.reviewing -> R.string.feedback_review_intro
                    state.isIssue -> R.string.feedback_issue_intro
                    else -> R.string.feedback_share_intro
                }
            ),
            color = colors.muted,
            style = FeedbackTextStyles.subheadline,
        )
    }
}

@Composable
private fun SectionLabel(text: String) {
    Text(
        text = text,
        color = RalvoliaTheme.colors.muted,
        style = FeedbackTextStyles.composerLabel,
    )
}
