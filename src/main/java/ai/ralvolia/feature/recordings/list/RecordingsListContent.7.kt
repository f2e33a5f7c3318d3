package ai.ralvolia.feature.recordings.list

import ai.ralvolia.designsystem.RalvoliaIcon
import ai.ralvolia.designsystem.RalvoliaIcons
import ai.ralvolia.designsystem.RalvoliaLayout
import ai.ralvolia.designsystem.RalvoliaTheme
import ai.ralvolia.feature.recordings.R
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Shared by the field text, placeholder and Cancel so all three line up at the same size.
 */
private val Callout = TextStyle(fontSize = 16.sp, lineHeight = 21.sp)

@Composable
private fun SearchField(
    text: String,
    actions: RecordingsListActions,
) {
    val colors = RalvoliaTheme.colors
    // Remembered so the same requester stays bound to the field's modifier across recompositions.
    val focusRequester = remember { FocusRequester() }
    val focusManager = LocalFocusManager.current
    // Request focus on first composition; a failed request is ignored.
    LaunchedEffect(Unit) {
        // requestFocus throws if the requester is not yet attached to a focusable node;
        // runCatching keeps that from failing the effect.
        runCatching { focusRequester.requestFocus() }
    }

    // Read here because stringResource is composable and cannot be called inside the semantics
    // block.
    val fieldDescription = stringResource(R.string.recordings_list_search_field)
    Row(
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // weight(1f) gives the field all width left after Cancel.
        Row(
            modifier =
                Modifier
                    .weight(1f)
                    .heightIn(min = RalvoliaLayout.minimumTouchTarget)
                    .clip(RoundedCornerShape(14.dp))
                    .background(colors.card)
                    .padding(start = 13.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            RalvoliaIcon(icon = RalvoliaIcons.utilitySearch, size = 16.dp, tint = colors.muted)
            // The Search key only drops focus; the text already reaches actions through
            // onValueChange on every edit. weight(1f) leaves the clear control its full size at
            // the end.
            BasicTextField(
                value = text,
                onValueChange = actions.onSearchTextChange,
                modifier =
                    Modifier
                        .weight(1f)
                        .padding(vertical = 12.dp)
                        .focusRequester(focusRequester)
                        .semantics { contentDescription = fieldDescription },
                textStyle = Callout.copy(color = colors.ink),
                keyboardOptions =
                    KeyboardOptions(
                        capitalization = KeyboardCapitalization.None,
                        autoCorrectEnabled = false,
                        imeAction = ImeAction.Search,
                    ),
                keyboardActions = KeyboardActions(onSearch = { focusManager.clearFocus() }),
                singleLine = true,
                cursorBrush = SolidColor(colors.accent),
                decorationBox = { innerTextField ->
                    Box(contentAlignment = Alignment.CenterStart) {
                        // The placeholder shows only while the text is empty, so it never overlaps
                        // typed text.
                        if (text.isEmpty()) {
                            Text(
                                text = stringResource(R.string.recordings_list_search_open),
                                color = colors.muted,
                                style = Callout,
                            )
                        }
                        // innerTextField must be called once for the field to render and take
                        // input; it comes after the placeholder so it stacks above it.
                        innerTextField()
                    }
                },
            )
            // Clear-text control: visible only when the field has content,
            // empties the search text without closing the search.
            if (text.isNotEmpty()) {
                // The 18dp icon sits inside a box of minimumTouchTarget size so the tap area stays
                // large enough.
                Box(
                    modifier =
                        Modifier
                            .size(RalvoliaLayout.minimumTouchTarget)
                            .clickable(role = Role.Button) { actions.onSearchTextChange("") },
                    contentAlignment = Alignment.Center,
                ) {
                    Icon(
                        painter = painterResource(RalvoliaIcons.actionClose),
                        contentDescription = stringResource(R.string.recordings_list_search_clear_text),
                        modifier = Modifier.size(18.dp),
                        tint = colors.ink,
                    )
                }
            }
        }

        // Cancel closes the search.
        Text(
            text = stringResource(ai.ralvolia.designsystem.R.string.common_cancel),
            modifier =
                Modifier
                    .heightIn(min = RalvoliaLayout.minimumTouchTarget)
                    .clickable(role = Role.Button, onClick = actions.onCloseSearch)
                    .padding(vertical = 13.dp),
            color = colors.ink,
            style = Callout,
        )
    }
}
