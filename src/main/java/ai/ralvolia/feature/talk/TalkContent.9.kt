package ai.ralvolia.feature.talk

import ai.ralvolia.designsystem.RalvoliaIcon
import ai.ralvolia.designsystem.RalvoliaIcons
import ai.ralvolia.designsystem.RalvoliaTheme
import ai.ralvolia.network.models.TodoPriority
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp

/**
 * Compact priority picker that shows the current priority and opens a dropdown to pick another.
 * The open state is kept locally and starts closed.
 */
@Composable
private fun TalkPriorityMenu(
    priority: TodoPriority,
    onSelect: (TodoPriority) -> Unit,
) {
    val colors = RalvoliaTheme.colors
    var expanded by remember { mutableStateOf(false) }
    val sectionTitle = stringResource(sectionTitleRes(priority))
    // The spoken label is the priority resource text, one space, then the section title.
    val priorityLabel = stringResource(R.string.talk_priority) + " " + sectionTitle
    Box(contentAlignment = Alignment.TopStart) {
        // clearAndSetSemantics replaces the icons' and text's own semantics, so accessibility
        // services announce only priorityLabel for the whole tappable row. The 48dp minimum height
        // keeps the row a full-size touch target.
        Row(
            modifier = Modifier
                .heightIn(min = 48.dp)
                .clickable(role = Role.Button) { expanded = true }
                .clearAndSetSemantics { contentDescription = priorityLabel },
            horizontalArrangement = Arrangement.spacedBy(5.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            RalvoliaIcon(icon(priority), size = 14.dp, tint = colors.muted)
            Text(text = sectionTitle, style = TalkText.footnote, color = colors.muted)
            RalvoliaIcon(
                RalvoliaIcons.ActionChevronDown,
                size = 12.dp,
                tint = colors.muted,
            )
        }
        DropdownMenu(
            expanded = expanded,
            onDismissRequest = { expanded = false },
            containerColor = colors.card,
        ) {
            TodoPriority.menuOrder.forEach { item ->
                val title = stringResource(optionTitleRes(item))
                TalkMenuItem(
                    title,
                    item == priority,
                ) {
                    // Close the menu before reporting the choice.
                    expanded = false
                    onSelect(item)
                }
            }
        }
    }
}

/**
 * Text field without a container, drawn in the theme's ink colour with an accent cursor
 * and at least 48dp tall.
 */
@Composable
private fun TalkPlainField(
    value: String,
    onChange: (String) -> Unit,
    placeholder: String,
    style: TextStyle,
    modifier: Modifier = Modifier,
) {
    val colors = RalvoliaTheme.colors
    // Typed text always uses the ink colour, whatever colour the caller's style carries.
    val resolvedStyle = style.copy(color = colors.ink)
    BasicTextField(
        value = value,
        onValueChange = onChange,
        textStyle = resolvedStyle,
        cursorBrush = SolidColor(colors.accent),
        modifier = modifier
            .fillMaxWidth()
            .heightIn(min = 48.dp),
        decorationBox = { inner ->
            Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                if (value.isEmpty()) {
                    // The placeholder keeps the caller's style but in the muted colour, and it
                    // shows only while value is empty.
                    Text(text = placeholder, style = style, color = colors.muted)
                }
                inner()
            }
        },
    )
}
