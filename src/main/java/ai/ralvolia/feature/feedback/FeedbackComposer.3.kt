package ai.ralvolia.feature.feedback

import ai.ralvolia.designsystem.RalvoliaColorScheme
import ai.ralvolia.designsystem.RalvoliaTheme
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

// Decoration around the issue text field: a placeholder while the text is empty,
// and a thin underline below the field.
@Composable
private fun IssueFieldSlot(
    scheme: RalvoliaColorScheme,
    state: FeedbackComposerState,
    placeholder: String,
    onField: @Composable () -> Unit,
) {
    Column {
        Box(Modifier.padding(vertical = 13.dp)) {
            // The placeholder is drawn only while the text is empty and shares the Box with the
            // field, so it sits where typed text will appear.
            if (state.issueText.isEmpty()) {
                Text(
                    placeholder,
                    style = FeedbackTextStyles.body,
                    color = scheme.muted.copy(alpha = 0.7f)
                )
            }
            // The field comes after the placeholder, so it is drawn on top of it and receives the
            // touches.
            onField()
        }
        Box(
            Modifier
                .fillMaxWidth()
                .height(1.dp)
                .background(scheme.ink.copy(alpha = 0.12f))
        )
    }
}

/**
 * Editing shows the diagnostics and account toggles; review shows, read-only, what those choices
 * will send.
 */
@Composable
private fun DiagnosticsSection(
    state: FeedbackComposerState,
    actions: FeedbackComposerActions,
) {
    val scheme = RalvoliaTheme.colors
    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        SectionLabel(stringResource(R.string.feedback_section_details))
        if (!state.reviewing) {
            FeedbackToggle(
                title = stringResource(R.string.feedback_include_diagnostics),
                checked = state.includeDiagnostics,
                onCheckedChange = actions.onIncludeDiagnosticsChange
            )
            Text(
                stringResource(R.string.feedback_diagnostics_explanation),
                style = FeedbackTextStyles.footnote,
                color = scheme.muted
            )
            FeedbackToggle(
                title = stringResource(R.string.feedback_share_account),
                checked = state.includeAccount,
                onCheckedChange = actions.onIncludeAccountChange
            )
        } else {
            // A null snapshot is treated as diagnostics being excluded, so the excluded notice
            // replaces the preview.
            state.diagnosticsSnapshot?.let {
                FeedbackDiagnosticsPreview(it)
            } ?: Text(
                stringResource(R.string.feedback_diagnostics_excluded),
                style = FeedbackTextStyles.footnote,
                color = scheme.muted
            )
            DetailLine(
                stringResource(R.string.feedback_account_shown),
                stringResource(
                    if (state.includeAccount) R.string.feedback_yes
                    else R.string.feedback_no
                )
            )
            // Account rows appear only when sharing is on. A missing id shows as empty text, while
            // a missing name or email shows the not-set label.
            if (state.includeAccount) {
                val notSet = stringResource(R.string.feedback_not_set)
                DetailLine(
                    stringResource(R.string.feedback_account_id),
                    state.account?.id.orEmpty()
                )
                DetailLine(
                    stringResource(R.string.feedback_display_name),
                    state.account?.displayName ?: notSet
                )
                DetailLine(
                    stringResource(R.string.feedback_email),
                    state.account?.email ?: notSet
                )
            }
        }
        // The privacy captions follow both branches, so they appear while editing and while
        // reviewing.
        Text(
            stringResource(R.string.feedback_privacy_account),
            style = FeedbackTextStyles.caption,
            color = scheme.muted
        )
        Text(
            stringResource(R.string.feedback_privacy_collection),
            style = FeedbackTextStyles.caption,
            color = scheme.muted
        )
        Text(
            stringResource(R.string.feedback_privacy_retention),
            style = FeedbackTextStyles.caption,
            color = scheme.muted
        )
    }
}
