package ai.ralvolia.feature.feedback

import ai.ralvolia.designsystem.RalvoliaTheme
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

/**
 * Callers may pass their own scrollState to keep or control the scroll position; otherwise one is
 * remembered here.
 */
@Composable
internal fun FeedbackComposerContent(
    state: FeedbackComposerState,
    actions: FeedbackComposerActions,
    modifier: Modifier = Modifier,
    scrollState: ScrollState = rememberScrollState()
) {
    val colors = RalvoliaTheme.colors
    // Set by the issue section and handed to the header.
    var isIssue by remember { mutableStateOf(false) }
    val focusManager = LocalFocusManager.current

    // The background is applied before the insets padding, so it fills behind the system bars
    // while the content stays inside the safe drawing area.
    Column(
        modifier = modifier
            .fillMaxSize()
            .background(colors.paper)
            .windowInsetsPadding(WindowInsets.safeDrawing),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // The header gets a callback that clears focus, which also dismisses the keyboard.
        ComposerHeader(
            state,
            isIssue,
            actions.onBack,
            { focusManager.clearFocus() }
        )
        // weight(1f) gives this column only the height left under the header, so the header stays
        // fixed and verticalScroll gets a bounded height.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f)
                .verticalScroll(scrollState)
                .padding(start = 24.dp, top = 0.dp, end = 24.dp, bottom = 36.dp),
            verticalArrangement = Arrangement.spacedBy(24.dp),
            horizontalAlignment = Alignment.Start
        ) {
            // Once completed, the confirmation replaces the whole form, including errors and the
            // action area.
            if (state.completed) {
                ComposerConfirmation(state, actions)
            } else {
                ComposerIntroduction(state)
                ScreenshotSection(state, actions)
                if (state.isIssue) {
                    IssueSection(state, actions, { isIssue = it })
                    DiagnosticsSection(state, actions)
                } else {
                    Text(
                        text = stringResource(R.string.feedback_share_footer),
                        style = FeedbackTextStyles.footnote,
                        color = colors.muted
                    )
                }
                // The error row appears only while state.error is non-null, directly above the
                // action area.
                state.error?.let { error ->
                    Row(
                        verticalAlignment = Alignment.Top,
                        horizontalArrangement = Arrangement.spacedBy(8.dp)
                    ) {
                        FeedbackIcon(
                            icon = FeedbackIcons.exclamation,
                            size = 18.dp,
                            tint = colors.accent
                        )
                        Text(
                            text = stringResource(error.res),
                            style = FeedbackTextStyles.subheadline,
                            color = colors.accent
                        )
                    }
                }
                ActionArea(state, actions)
            }
        }
    }
}
