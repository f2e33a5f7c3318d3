package ai.ralvolia.feature.talk

import ai.ralvolia.designsystem.RalvoliaTheme
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp

/**
 * Controlled field that shows only what it is given, so the caller must store each onChange value
 * back into text or typing is lost.
 */
@Composable
private fun TalkPlainField(
    text: String,
    onChange: (String) -> Unit,
    label: String,
    style: TextStyle,
    modifier: Modifier = Modifier,
) {
    val colors = RalvoliaTheme.colors
    // Plain controlled BasicTextField: no Material input, no underline/border.
    // The label is drawn as a placeholder while the text is empty.
    BasicTextField(
        value = text,
        onValueChange = onChange,
        singleLine = true,
        textStyle = style.copy(color = colors.ink),
        cursorBrush = SolidColor(colors.brandPrimary),
        modifier = modifier,
        decorationBox = { inner ->
            Box(contentAlignment = Alignment.CenterStart) {
                // The placeholder shows only while the text is empty and uses the muted color at
                // 70% alpha rather than the ink color.
                if (text.isEmpty()) {
                    Text(
                        text = label,
                        style = style,
                        color = colors.muted.copy(alpha = 0.7f),
                    )
                }
                // Always called, even when empty, so the cursor and input still render; drawn
                // after the label so it sits on top of it.
                inner()
            }
        },
    )
}

/**
 * Exactly one of the editor or the row list is shown: the editor whenever state.editing is
 * non-null.
 */
@Composable
private fun TalkFindRegion(
    state: TalkUiState,
    actions: TalkActions,
) {
    val colors = RalvoliaTheme.colors
    // The whole column scrolls, and every find row is composed at once.
    Column(
        modifier =
            Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                // Top inset of the content slot.
                .padding(top = 20.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        TalkPlainField(
            text = state.searchText,
            onChange = actions.onSearchChange,
            label =
                stringResource(
                    when (state.sort) {
                        // The when has no else branch, so a new TalkSort value will not compile
                        // until it gets a search label here.
                        TalkSort.Todo -> R.string.talk_search_todo
                        TalkSort.Schedule -> R.string.talk_search_schedule
                        TalkSort.Spark -> R.string.talk_search_spark
                    },
                ),
            style = TalkText.body,
            modifier =
                Modifier
                    .clip(RoundedCornerShape(12.dp))
                    .background(colors.card)
                    .padding(horizontal = 12.dp),
        )
        // While a row is being edited, the inline editor takes the place of
        // the find row list.
        state.editing?.let { edit ->
            TalkFindEditor(this, edit, state.sort, state.processing, actions)
        } ?: run {
            // Flat list of find rows.
            state.findRows.forEach { row ->
                val onClick =
                    remember(actions, row) { { actions.onSelectRow(row.id) } }
                // A plain press row: tap feedback is the ripple.
                Box(
                    modifier =
                        Modifier
                            .fillMaxWidth()
                            .heightIn(min = 48.dp)
                            .clickable(role = Role.Button, onClick = onClick),
                    contentAlignment = Alignment.CenterStart,
                ) {
                    // The Box's 48dp minimum height keeps each row at the usual minimum touch
                    // target even when the label is short.
                    Text(
                        text = row.label,
                        style = TalkText.body,
                        color = colors.ink,
                    )
                }
            }
        }
    }
}
