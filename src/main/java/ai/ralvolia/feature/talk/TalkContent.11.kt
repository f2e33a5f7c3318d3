package ai.ralvolia.feature.talk

import ai.ralvolia.designsystem.RalvoliaTheme
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * Edits the selected item; which fields show depends on sort, and every change goes out as a full
 * copy of edit through actions.onEditChange.
 */
@Composable
private fun TalkFindEditor(
    scope: ColumnScope,
    edit: TalkEdit,
    sort: TalkSort,
    processing: Boolean,
    actions: TalkActions,
) {
    val colors = RalvoliaTheme.colors
    androidx.compose.material3.Text(
        stringResource(R.string.talk_editing_selected),
        style = TalkText.footnote, color = colors.muted,
    )
    // Keyed on edit so each callback copies the latest edit; a stale one would undo changes made
    // in the other fields.
    TalkPlainField(
        value = edit.title,
        onValueChange = remember(edit, actions) {
            { value: String -> actions.onEditChange(edit.copy(title = value)) }
        },
        label = stringResource(R.string.talk_field_title),
        style = TalkText.body,
    )
    TalkPlainField(
        value = edit.content,
        onValueChange = remember(edit, actions) {
            { value: String -> actions.onEditChange(edit.copy(content = value)) }
        },
        label = stringResource(R.string.talk_field_details),
        style = TalkText.body,
    )
    if (sort != TalkSort.Spark) {
        TalkDateField(
            value = edit.date,
            label = stringResource(R.string.talk_field_date),
            hasDay = sort == TalkSort.Todo,
            style = TalkText.body,
            onChange = remember(edit, actions) {
                { value: String -> actions.onEditChange(edit.copy(date = value)) }
            },
        )
    }
    // Only Schedule items take a start time.
    if (sort == TalkSort.Schedule) {
        TalkTimeField(
            value = edit.time,
            label = stringResource(R.string.talk_field_start_time_optional),
            hasMinute = true,
            style = TalkText.body,
            onChange = remember(edit, actions) {
                { value: String -> actions.onEditChange(edit.copy(time = value)) }
            },
        )
    }
    // A title of only whitespace counts as blank, and saving is also blocked while processing
    // runs.
    val saveEnabled = !processing && edit.title.isNotBlank()
    Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        // The 48 dp minimum height keeps the text-only button easy to tap.
        Box(
            Modifier
                .heightIn(min = 48.dp)
                .clickable(role = Role.Button, onClick = actions.onCancelEdit),
            contentAlignment = Alignment.CenterStart,
        ) {
            androidx.compose.material3.Text(
                stringResource(R.string.talk_cancel),
                style = TalkText.callout, color = colors.ink, fontWeight = FontWeight.SemiBold,
            )
        }
        // Pushes the save button to the far end of the row.
        Spacer(modifier = Modifier.weight(1f))
        // Opacity fades when saving is disabled.
        Box(
            Modifier
                .heightIn(min = 48.dp)
                .clickable(enabled = saveEnabled, role = Role.Button, onClick = actions.onSaveEdit)
                .alpha(if (saveEnabled) 1f else 0.45f),
            contentAlignment = Alignment.CenterEnd,
        ) {
            // While processing, the disabled button reads as saving instead of save changes.
            androidx.compose.material3.Text(
                stringResource(if (processing) R.string.talk_saving else R.string.talk_save_changes),
                style = TalkText.callout, color = colors.ink, fontWeight = FontWeight.SemiBold,
            )
        }
    }
}
