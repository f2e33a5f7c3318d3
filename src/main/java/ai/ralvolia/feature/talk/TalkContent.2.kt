package ai.ralvolia.feature.talk

import ai.ralvolia.designsystem.RalvoliaIcon
import ai.ralvolia.designsystem.RalvoliaTheme
import ai.ralvolia.designsystem.ralvoliaDisplayHeading
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

// Title row with the options button, its dropdown menu, and the close button.
@Composable
private fun TalkHeader(
    state: TalkUiState,
    actions: TalkActions,
) {
    val colors = RalvoliaTheme.colors
    // Held with remember rather than in TalkUiState, so an open menu is lost on configuration
    // change or when the header leaves composition.
    var menuOpen by remember { mutableStateOf(false) }
    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = stringResource(R.string.talk_title),
            style = ralvoliaDisplayHeading(27),
            color = colors.ink,
            modifier = Modifier.semantics { heading() },
        )
        // Pushes the options and close buttons to the trailing edge.
        Spacer(Modifier.weight(1f))
        // Wrapping the button and the DropdownMenu in one Box anchors the menu to the button's
        // position.
        Box(contentAlignment = Alignment.TopStart) {
            // stringResource is composable, so the label is read here; the semantics block below
            // is not a composable scope and cannot call it.
            val optionsLabel = stringResource(R.string.talk_options)
            // The 48dp size gives the icon-only button a full touch target, and the label sits on
            // the box so it is announced as one button.
            Box(
                modifier = Modifier
                    .size(48.dp)
                    .clip(CircleShape)
                    .clickable(role = Role.Button) { menuOpen = true }
                    .semantics { contentDescription = optionsLabel },
                contentAlignment = Alignment.Center,
            ) {
                RalvoliaIcon(R.drawable.talk_ic_more, tint = colors.ink, size = 22.dp)
            }
            DropdownMenu(
                expanded = menuOpen,
                onDismissRequest = { menuOpen = false },
                containerColor = colors.card,
            ) {
                Text(
                    text = stringResource(R.string.talk_sort_as),
                    style = TalkText.footnote,
                    color = colors.muted,
                    modifier = Modifier.padding(horizontal = 16.dp, vertical = 6.dp),
                )
                // Every menu item closes the menu before running its action, so the menu never
                // stays open after a choice.
                TalkSort.entries.forEach { sort ->
                    TalkMenuItem(
                        text = stringResource(sort.titleRes()),
                        selected = state.sort == sort,
                        onClick = { menuOpen = false; actions.onChangeSort(sort) },
                    )
                }
                HorizontalDivider(color = colors.muted.copy(alpha = 0.16f))
                // selected is null here, unlike the sort entries, because this entry is an action
                // rather than a choice.
                TalkMenuItem(
                    text = stringResource(R.string.talk_past_questions),
                    selected = null,
                    onClick = { menuOpen = false; actions.onOpenPastQuestions() },
                )
                // Only the label follows state.finding; both labels call the same
                // onOpenFindOrCreate.
                TalkMenuItem(
                    text = stringResource(
                        if (state.finding) R.string.talk_create else R.string.talk_find_and_edit,
                    ),
                    selected = null,
                    onClick = { menuOpen = false; actions.onOpenFindOrCreate() },
                )
            }
        }
        // Close button — plain text, no chrome.
        Box(
            modifier = Modifier
                .heightIn(min = 48.dp)
                .widthIn(min = 48.dp)
                .clip(RoundedCornerShape(8.dp))
                .clickable(role = Role.Button, onClick = actions.onClose)
                .padding(horizontal = 6.dp),
            contentAlignment = Alignment.Center,
        ) {
            Text(
                text = stringResource(R.string.talk_close),
                style = TalkText.subheadline,
                color = colors.ink,
                fontWeight = FontWeight.Medium,
            )
        }
    }
}
