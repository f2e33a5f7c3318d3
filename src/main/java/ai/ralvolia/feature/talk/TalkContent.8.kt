package ai.ralvolia.feature.talk

import ai.ralvolia.appcore.TalkDraft
import ai.ralvolia.designsystem.RalvoliaIcon
import ai.ralvolia.designsystem.RalvoliaIcons
import ai.ralvolia.designsystem.RalvoliaTheme
import ai.ralvolia.network.models.TodoPriority
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

// ─── Category + field bindings ───────────────────────────────────────

private fun TalkDraft.onKindChange(
    setDraft: (TalkDraft) -> Unit,
    kind: TalkDraft.Kind,
) = setDraft(copy(kind = kind))

/**
 * Each binding builds a new draft with copy and passes it to setDraft; the receiver is never
 * modified.
 */
private fun TalkDraft.onTitleChange(
    setDraft: (TalkDraft) -> Unit,
    title: String,
) = setDraft(copy(title = title))

private fun TalkDraft.onDescriptionChange(
    setDraft: (TalkDraft) -> Unit,
    description: String,
) = setDraft(copy(description = description))

private fun TalkDraft.onDueDateChange(
    setDraft: (TalkDraft) -> Unit,
    dueDate: String,
) = setDraft(copy(dueDate = dueDate))

private fun TalkDraft.onLocationChange(
    setDraft: (TalkDraft) -> Unit,
    location: String,
) = setDraft(copy(description = location))

/**
 * The draft holds the priority's raw value, not the enum.
 */
private fun TalkDraft.onPriorityChange(
    setDraft: (TalkDraft) -> Unit,
    priority: TodoPriority,
) = setDraft(copy(priority = priority.rawValue))

// ─── Controls ─────────────────────────────────────────────────────────

/**
 * The category picker as a small menu: the current category rendered
 * muted with a chevron, the options listed on tap.
 */
@Composable
private fun TalkKindMenu(
    kind: TalkDraft.Kind,
    onSelect: (TalkDraft.Kind) -> Unit,
) {
    val colors = RalvoliaTheme.colors
    // Open state is local to this composable and resets to closed when it leaves composition.
    var expanded by remember { mutableStateOf(false) }
    val current = stringResource(titleRes(kind))
    // Category label, a space, then the current kind's title, so the announcement names both the
    // control and its value.
    val menuDescription =
        "${
            stringResource(ai.ralvolia.feature.talk.R.string.talk_category)
        } $current"
    Box {
        Row(
            modifier =
                Modifier
                    .heightIn(min = 48.dp)
                    .clickable(role = Role.Button) { expanded = true }
                    .clearAndSetSemantics {
                        // Text and icon contribute no accessibility nodes of their own; a screen
                        // reader announces only this combined label, with the click action from
                        // the preceding modifier.
                        contentDescription = menuDescription
                    },
            horizontalArrangement = Arrangement.spacedBy(3.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                text = current,
                style = TalkText.footnote,
                fontWeight = FontWeight.SemiBold,
                color = colors.muted,
            )
            RalvoliaIcon(
                icon = RalvoliaIcons.actionChevronDown,
                size = 12.dp,
                tint = colors.muted,
            )
        }
        DropdownMenu(
            expanded = expanded,
            onDismissRequest = { expanded = false },
            containerColor = colors.card,
        ) {
            // Menu order follows the enum's declaration order; only the entry equal to the current
            // kind is marked selected.
            TalkDraft.Kind.entries.forEach { entry ->
                TalkMenuItem(
                    label = stringResource(titleRes(entry)),
                    selected = entry == kind,
                    onClick = {
                        expanded = false
                        onSelect(entry)
                    },
                )
            }
        }
    }
}

private fun TodoPriority.sectionTitleRes(): Int =
    when (this) {
        TodoPriority.HIGH -> R.string.talk_priority_section_high
        TodoPriority.MEDIUM -> R.string.talk_priority_section_medium
        TodoPriority.LOW -> R.string.talk_priority_section_low
        TodoPriority.NONE -> R.string.talk_priority_section_none
    }

private fun TodoPriority.optionTitleRes(): Int =
    when (this) {
        TodoPriority.HIGH -> R.string.talk_priority_option_high
        TodoPriority.MEDIUM -> R.string.talk_priority_option_medium
        TodoPriority.LOW -> R.string.talk_priority_option_low
        TodoPriority.NONE -> R.string.talk_priority_option_none
    }

private fun TodoPriority.icon(): Int =
    when (this) {
        TodoPriority.HIGH -> RalvoliaIcons.priorityHigh
        TodoPriority.MEDIUM -> RalvoliaIcons.priorityMedium
        TodoPriority.LOW -> RalvoliaIcons.priorityLow
        TodoPriority.NONE -> RalvoliaIcons.priorityUnset
    }
