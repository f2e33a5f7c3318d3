package ai.ralvolia.feature.feedback

import ai.ralvolia.designsystem.RalvoliaTheme
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

@Composable
private fun ScreenshotInstructions(
    state: FeedbackComposerState,
    actions: FeedbackComposerActions,
    modifier: Modifier = Modifier,
) {
    val colors = RalvoliaTheme.colors
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Text(
            text =
                stringResource(
                    if (state.screenshot == null) {
                        // The headline depends only on whether a screenshot is set, not on review
                        // mode.
                        R.string.feedback_screenshot_optional
                    } else {
                        R.string.feedback_screenshot_attached
                    },
                ),
            color = colors.ink,
            style = FeedbackTextStyles.headline,
        )
        Text(
            text =
                stringResource(
                    when {
                        // Branch order matters: both review cases come first, so the picker check
                        // only applies while editing. A screenshot not taken from the picker gets
                        // the app-preview wording.
                        state.reviewing && state.screenshot == null ->
                            R.string.feedback_screenshot_none_sent
                        state.reviewing -> R.string.feedback_screenshot_will_send
                        !state.screenshotFromPicker && state.screenshot != null ->
                            R.string.feedback_screenshot_app_preview
                        else -> R.string.feedback_screenshot_choose_hint
                    },
                ),
            color = colors.muted,
            style = FeedbackTextStyles.footnote,
        )
        // In review mode the screenshot can't be changed, so neither button is shown.
        if (!state.reviewing) {
            // Choosing is disabled while an image is loading. Remove stays enabled.
            FeedbackTextButton(
                title = stringResource(R.string.feedback_choose_screenshot),
                action = actions.onChooseScreenshot,
                enabled = !state.imageLoading,
                textStyle = FeedbackTextStyles.footnoteSemibold,
            )
            if (state.screenshot != null) {
                FeedbackTextButton(
                    title = stringResource(R.string.feedback_remove),
                    action = actions.onRemoveScreenshot,
                    color = colors.muted,
                    textStyle = FeedbackTextStyles.footnote,
                )
            }
        }
    }
}

/**
 * Read-only in review, editable otherwise. Focus changes of the field go to onFocusChange.
 */
@Composable
private fun IssueSection(
    state: FeedbackComposerState,
    actions: FeedbackComposerActions,
    onFocusChange: (Boolean) -> Unit,
) {
    val colors = RalvoliaTheme.colors
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        SectionLabel(stringResource(R.string.feedback_section_what_happened))
        if (state.reviewing) {
            SelectionContainer {
                // Review shows trimmed text while the editor keeps the raw value.
                // SelectionContainer lets the user copy it.
                Text(
                    text = state.issueText.trim(),
                    modifier = Modifier.fillMaxWidth(),
                    color = colors.ink,
                    style = FeedbackTextStyles.body,
                )
            }
        } else {
            val placeholder = stringResource(R.string.feedback_description_placeholder)
            // The placeholder is also set as contentDescription, so screen readers keep the label
            // after text is entered.
            BasicTextField(
                value = state.issueText,
                onValueChange = actions.onTextChange,
                modifier =
                    Modifier
                        .fillMaxWidth()
                        .onFocusChanged { onFocusChange(it.isFocused) }
                        .semantics { contentDescription = placeholder },
                textStyle = FeedbackTextStyles.body.copy(color = colors.ink),
                maxLines = 6,
                minLines = 3,
                cursorBrush = SolidColor(colors.accent),
            ) { field ->
                Box {
                    // The placeholder shows only for exactly empty text, so whitespace alone hides
                    // it. It is drawn before field() so the field sits on top.
                    if (state.issueText.isEmpty()) {
                        Text(
                            text = placeholder,
                            color = colors.muted,
                            style = FeedbackTextStyles.body,
                        )
                    }
                    field()
                }
            }
            val count = state.descriptionLength
            // Descriptions longer than 4,000 characters are flagged as too long.
            val tooLong = count > 4_000
            // The counter and limit use state.descriptionLength, not issueText. At 4,000 the count
            // stays muted; at 4,001 it turns accent and the warning appears.
            Text(
                text = stringResource(R.string.feedback_description_count, count),
                modifier = Modifier.fillMaxWidth(),
                color = if (tooLong) colors.accent else colors.muted,
                style = FeedbackTextStyles.caption,
                textAlign = TextAlign.End,
            )
            if (tooLong) {
                Text(
                    text = stringResource(R.string.feedback_description_too_long),
                    color = colors.accent,
                    style = FeedbackTextStyles.footnote,
                )
            }
        }
    }
}
