/*
 * Renders two sheet bodies for sparks: an editor for one draft, and a review list of ideas taken
 * from a voice transcript. Both put a top bar, whose confirm button depends on draft validity,
 * above a padded column that scrolls. Neither composable keeps state. Each keystroke builds a
 * copied value and passes it to a caller callback, so the caller must store it and pass it back,
 * or the edit is lost on the next recomposition. The review sheet uses validDrafts to decide
 * whether it can be saved.
 */
package ai.ralvolia.feature.spark

import ai.ralvolia.designsystem.InlineNotice
import ai.ralvolia.designsystem.RalvoliaLayout
import ai.ralvolia.designsystem.RalvoliaSpacing
import ai.ralvolia.designsystem.RalvoliaTextStyles
import ai.ralvolia.designsystem.RalvoliaTheme
import ai.ralvolia.designsystem.NoticeTone
import ai.ralvolia.designsystem.QuietCard
import ai.ralvolia.designsystem.QuietTextField
import ai.ralvolia.network.models.VoiceIdea
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/** Keeps only ideas whose title or content is not blank. */
internal fun List<VoiceIdea>.validDrafts(): List<VoiceIdea> = filter { it.title.isNotBlank() || it.content.isNotBlank() }

/**
 * Save is enabled from draft.canSave instead of a check made here, so the rule for what may be
 * saved stays with SparkEditDraft.
 */
@Composable
internal fun SparkEditContent(
    draft: SparkEditDraft,
    onDraftChange: (SparkEditDraft) -> Unit,
    onCancel: () -> Unit,
    onSave: () -> Unit,
    onDelete: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val colors = RalvoliaTheme.colors
    Column(
        modifier = modifier
            .fillMaxWidth()
            .background(colors.background),
        horizontalAlignment = Alignment.Start,
    ) {
        SparkSheetTopBar(
            title = stringResource(R.string.spark_editor_navigation_title),
            confirmTitle = stringResource(R.string.spark_common_save),
            confirmEnabled = draft.canSave,
            onCancel = onCancel,
            onConfirm = onSave,
        )
        // Only this inner column scrolls, so the top bar and its Save action stay in place however
        // long the content grows.
        Column(
            modifier = Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).padding(RalvoliaSpacing.md),
            verticalArrangement = Arrangement.spacedBy(RalvoliaSpacing.lg),
            horizontalAlignment = Alignment.Start,
        ) {
            SparkFormSection {
                // Each change copies the whole draft with only the title replaced, so content
                // keeps the value passed in this composition.
                QuietTextField(
                    value = draft.title,
                    onValueChange = { onDraftChange(draft.copy(title = it)) },
                    placeholder = stringResource(R.string.spark_editor_title),
                )
                SparkFormDivider()
                // The content field gets line bounds of 5 and 14, larger than the title field
                // above it.
                SparkMultilineField(
                    value = draft.content,
                    onValueChange = { onDraftChange(draft.copy(content = it)) },
                    placeholder = stringResource(R.string.spark_editor_content),
                    minLines = 5,
                    maxLines = 14,
                )
            }
            SparkFormSection {
                // The delete row fills the width, is at least the minimum touch-target height and
                // has Role.Button, so accessibility services announce it as a button. A tap calls
                // onDelete directly, with no confirmation step here.
                Box(
                    modifier = Modifier.fillMaxWidth().heightIn(min = RalvoliaLayout.minimumTouchTarget).clickable(role = Role.Button, onClick = onDelete),
                    contentAlignment = Alignment.CenterStart,
                ) {
                    Text(stringResource(R.string.spark_action_delete), color = colors.danger, style = RalvoliaTextStyles.body)
                }
            }
        }
    }
}

/**
 * Ideas are edited by position. onDraftChange receives the index in drafts and a copied idea, so
 * the caller must replace the item at that index.
 */
@Composable
internal fun SparkVoiceReviewContent(
    transcript: String,
    drafts: List<VoiceIdea>,
    onDraftChange: (Int, VoiceIdea) -> Unit,
    onCancel: () -> Unit,
    onSave: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val colors = RalvoliaTheme.colors
    Column(
        modifier = modifier
            .fillMaxWidth()
            .background(colors.background),
        horizontalAlignment = Alignment.Start,
    ) {
        // Save needs at least one idea with a non-blank title or content. For a fully blank idea
        // plus one titled idea, validDrafts keeps one item and Save is enabled. Blank ideas are
        // still listed below.
        SparkSheetTopBar(
            title = stringResource(R.string.spark_voice_review_title),
            confirmTitle = stringResource(R.string.spark_voice_save),
            confirmEnabled = drafts.validDrafts().isNotEmpty(),
            onCancel = onCancel,
            onConfirm = onSave,
        )
        Column(
            modifier = Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).padding(RalvoliaSpacing.md),
            verticalArrangement = Arrangement.spacedBy(RalvoliaSpacing.md),
            horizontalAlignment = Alignment.Start,
        ) {
            InlineNotice(stringResource(R.string.spark_voice_review_notice), tone = NoticeTone.Info)
            // Only an empty string hides the transcript card, so a transcript of spaces still
            // shows one.
            if (transcript.isNotEmpty()) {
                QuietCard {
                    Column(verticalArrangement = Arrangement.spacedBy(RalvoliaSpacing.xs), horizontalAlignment = Alignment.Start) {
                        Text(stringResource(R.string.spark_voice_transcript), color = colors.contentSecondary, style = RalvoliaTextStyles.caption)
                        Text(transcript, color = colors.contentPrimary, style = RalvoliaTextStyles.body)
                    }
                }
            }
            // The index and idea are captured in this composition, so each callback copies the
            // idea as it was shown here.
            drafts.forEachIndexed { index, idea ->
                QuietCard {
                    // The title uses the multiline field capped at one line, with semibold body
                    // text and no vertical padding, so it reads as a heading inside the card.
                    SparkMultilineField(
                        value = idea.title,
                        onValueChange = { onDraftChange(index, idea.copy(title = it)) },
                        placeholder = stringResource(R.string.spark_editor_title),
                        minLines = 1,
                        maxLines = 1,
                        textStyle = RalvoliaTextStyles.body.copy(fontWeight = FontWeight.SemiBold),
                        verticalPadding = 0.dp,
                    )
                    // The content field takes 4 to 10 lines and also has no vertical padding, so
                    // it sits directly under the title.
                    SparkMultilineField(
                        value = idea.content,
                        onValueChange = { onDraftChange(index, idea.copy(content = it)) },
                        placeholder = stringResource(R.string.spark_editor_content),
                        minLines = 4,
                        maxLines = 10,
                        verticalPadding = 0.dp,
                    )
                }
            }
        }
    }
}
