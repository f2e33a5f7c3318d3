/*
 * Builds the content of two to-do sheets: an editor for one draft and a review list of to-dos that
 * came from voice input. Both stack a shared top bar, with cancel and confirm actions, over a
 * padded, vertically scrolling body. Neither sheet keeps its data itself. The editor hands each
 * edited copy of the draft to onDraftChange, and the review list reports only the id of a tapped
 * item. The caller must therefore hold the draft and the selected ids and pass the updated values
 * back in, or the screen keeps showing the old ones.
 */
package ai.ralvolia.feature.todo

import ai.ralvolia.designsystem.InlineNotice
import ai.ralvolia.designsystem.RalvoliaIcon
import ai.ralvolia.designsystem.RalvoliaLayout
import ai.ralvolia.designsystem.RalvoliaSpacing
import ai.ralvolia.designsystem.RalvoliaTextStyles
import ai.ralvolia.designsystem.RalvoliaTheme
import ai.ralvolia.designsystem.NoticeTone
import ai.ralvolia.designsystem.QuietCard
import ai.ralvolia.designsystem.QuietTextField
import ai.ralvolia.network.models.TodoPriority
import ai.ralvolia.network.models.VoiceTodo
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

@Composable
internal fun TodoEditContent(
    isNew: Boolean,
    draft: TodoEditDraft,
    onDraftChange: (TodoEditDraft) -> Unit,
    onCancel: () -> Unit,
    onSave: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val colors = RalvoliaTheme.colors
    Column(modifier = modifier.fillMaxWidth().background(colors.background)) {
        TodoSheetTopBar(
            title = stringResource(if (isNew) R.string.todo_editor_new_title else R.string.todo_editor_edit_title),
            confirmTitle = stringResource(R.string.todo_common_save),
            confirmEnabled = draft.canSave,
            onCancel = onCancel,
            onConfirm = onSave,
        )
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(RalvoliaSpacing.md),
            verticalArrangement = Arrangement.spacedBy(RalvoliaSpacing.lg),
        ) {
            TodoFormSection {
                // Each keystroke copies the draft with only the title replaced. The field reads
                // draft.title, so the typed text only appears once the caller stores the copy and
                // recomposes with it.
                QuietTextField(draft.title, { onDraftChange(draft.copy(title = it)) }, stringResource(R.string.todo_editor_title_field))
                TodoFormDivider()
                // The content field starts at three visible lines and grows to eight before it
                // scrolls internally.
                TodoMultilineField(
                    value = draft.content,
                    onValueChange = { onDraftChange(draft.copy(content = it)) },
                    placeholder = stringResource(R.string.todo_editor_content_field),
                    minLines = 3,
                    maxLines = 8,
                )
            }
            TodoFormSection {
                // Priority sits in its own section. A selection replaces only the priority in a
                // copy of the current draft.
                TodoPriorityField(draft.priority) { onDraftChange(draft.copy(priority = it)) }
            }
        }
    }
}

/**
 * Shows the current priority as a row that opens a menu. The Box anchors the DropdownMenu to the
 * row, so the menu opens beneath it.
 */
@Composable
private fun TodoPriorityField(priority: TodoPriority, onSelect: (TodoPriority) -> Unit) {
    val colors = RalvoliaTheme.colors
    // The open state is local and survives recomposition. The parent never sees it; it sees only
    // the final selection.
    var expanded by remember { mutableStateOf(false) }
    Box {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = RalvoliaLayout.minimumTouchTarget)
                .clickable(role = Role.DropdownList) { expanded = true },
            horizontalArrangement = Arrangement.spacedBy(RalvoliaSpacing.sm),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            RalvoliaIcon(priority.icon, size = 18.dp, tint = colors.contentSecondary)
            Text(stringResource(R.string.todo_priority), color = colors.contentPrimary, style = RalvoliaTextStyles.body)
            // The weighted spacer takes the free width, pushing the current priority label and the
            // arrow to the right edge.
            Spacer(Modifier.weight(1f))
            Text(stringResource(priority.optionTitle), color = colors.contentSecondary, style = RalvoliaTextStyles.body)
            Icon(Icons.Filled.KeyboardArrowDown, contentDescription = null, modifier = Modifier.size(18.dp), tint = colors.contentSecondary)
        }
        DropdownMenu(expanded = expanded, onDismissRequest = { expanded = false }, containerColor = colors.card) {
            TodoPriorityMenuItems(priority) { selectedPriority ->
                expanded = false
                onSelect(selectedPriority)
            }
        }
    }
}

/**
 * Lists voice to-dos for the user to confirm. Selection is tracked by id in selectedIds, which the
 * caller owns.
 */
@Composable
internal fun TodoVoiceReviewContent(
    todos: List<VoiceTodo>,
    selectedIds: Set<String>,
    onToggle: (String) -> Unit,
    onCancel: () -> Unit,
    onConfirm: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val colors = RalvoliaTheme.colors
    Column(modifier = modifier.fillMaxWidth().background(colors.background)) {
        TodoSheetTopBar(
            title = stringResource(R.string.todo_voice_review_title),
            confirmTitle = stringResource(R.string.todo_voice_add_selected) + " (${selectedIds.size})",
            confirmEnabled = selectedIds.isNotEmpty(),
            onCancel = onCancel,
            onConfirm = onConfirm,
        )
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(RalvoliaSpacing.md),
            verticalArrangement = Arrangement.spacedBy(RalvoliaSpacing.md),
        ) {
            InlineNotice(stringResource(R.string.todo_voice_review_notice), NoticeTone.Info)
            todos.forEach { todo ->
                val selected = todo.id in selectedIds
                QuietCard(
                    modifier = Modifier.toggleable(
                        value = selected,
                        role = Role.Checkbox,
                        onValueChange = { onToggle(todo.id) },
                    ),
                ) {
                    Row(horizontalArrangement = Arrangement.spacedBy(RalvoliaSpacing.md), verticalAlignment = Alignment.CenterVertically) {
                        // Shows a filled accent check when the to-do is selected, and a plain
                        // circle drawable in the secondary color when it is not.
                        if (selected) Icon(Icons.Filled.CheckCircle, contentDescription = null, modifier = Modifier.size(22.dp), tint = colors.accent)
                        else Icon(painterResource(R.drawable.todo_ic_circle), contentDescription = null, modifier = Modifier.size(22.dp), tint = colors.contentSecondary)
                        Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(RalvoliaSpacing.xs)) {
                            Text(todo.title, color = colors.contentPrimary, fontWeight = FontWeight.SemiBold, style = RalvoliaTextStyles.body)
                            // The time line is skipped for both null and empty strings: takeUnless
                            // turns "" into null, so let never runs.
                            todo.time.takeUnless { it.isNullOrEmpty() }?.let { Text(it, color = colors.contentSecondary, style = RalvoliaTextStyles.caption) }
                            if (todo.priority != 0) {
                                val priority = TodoPriority.clamping(todo.priority)
                                Row(horizontalArrangement = Arrangement.spacedBy(RalvoliaSpacing.xs), verticalAlignment = Alignment.CenterVertically) {
                                    RalvoliaIcon(priority.icon, size = 14.dp, tint = colors.contentSecondary)
                                    Text(stringResource(priority.sectionTitle), color = colors.contentSecondary, style = RalvoliaTextStyles.caption)
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}
