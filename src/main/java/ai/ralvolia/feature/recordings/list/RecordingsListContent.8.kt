package ai.ralvolia.feature.recordings.list

import ai.ralvolia.designsystem.RalvoliaLayout
import ai.ralvolia.designsystem.RalvoliaTheme
import ai.ralvolia.designsystem.minimumTouchTarget
import ai.ralvolia.feature.recordings.R
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

private val Callout = TextStyle(fontSize = 16.sp, lineHeight = 21.sp)

/** The user-defined groups — name-only, tappable to filter, inline add. */
@Composable
private fun GroupsPanel(
    state: RecordingsListUiState,
    actions: RecordingsListActions,
) {
    val colors = RalvoliaTheme.colors
    // The clip comes before the background so the card colour takes the rounded corners; the
    // padding comes after so the colour fills it.
    Column(
        modifier =
            Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(15.dp))
                .background(colors.card)
                .padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // Passes null instead of a group id.
        Text(
            text = stringResource(R.string.recordings_list_all_groups),
            modifier =
                Modifier
                    .fillMaxWidth()
                    .clickable(role = Role.Button) { actions.onSelectGroup(null) }
                    .padding(vertical = 4.dp),
            color = colors.ink,
            style = Callout,
        )
        state.groups.forEach { group ->
            // The name body and its explicit delete control are separate tap
            // targets; the name still filters by group.
            Row(
                modifier = Modifier.heightIn(min = RalvoliaLayout.minimumTouchTarget),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Here the clickable comes before the padding, so the padding is part of the tap
                // area: 21 + 2 × 13 = 47dp tall at font scale 1.
                Text(
                    text = group.name,
                    modifier =
                        Modifier
                            .weight(1f)
                            .clickable(role = Role.Button) { actions.onSelectGroup(group.id) }
                            .padding(vertical = 13.dp),
                    color = colors.ink,
                    style = Callout,
                )
                // stringResource is composable, so the description is resolved here; the semantics
                // lambda below is not composable and cannot call it.
                val deleteDescription =
                    stringResource(
                        R.string.recordings_list_group_delete_accessibility,
                        group.name,
                    )
                // Screen readers announce the group name from deleteDescription, since the visible
                // glyph alone does not say which group it removes. The whole group is passed, not
                // just its id.
                Box(
                    modifier =
                        Modifier
                            .minimumTouchTarget()
                            .clickable(role = Role.Button) { actions.onRequestGroupDeletion(group) }
                            .semantics(mergeDescendants = false) { contentDescription = deleteDescription },
                    contentAlignment = Alignment.Center,
                ) {
                    Text(
                        text = stringResource(R.string.recordings_list_group_delete_button),
                        color = colors.muted,
                        style = Callout,
                    )
                }
            }
        }
        // The inline add row.
        Row(verticalAlignment = Alignment.CenterVertically) {
            BasicTextField(
                value = state.newGroupName,
                onValueChange = actions.onNewGroupNameChange,
                modifier =
                    Modifier
                        .weight(1f)
                        .padding(vertical = 12.dp),
                textStyle = Callout.copy(color = colors.ink),
                keyboardOptions =
                    KeyboardOptions(
                        capitalization = KeyboardCapitalization.Sentences,
                        imeAction = ImeAction.Done,
                    ),
                keyboardActions = KeyboardActions(onDone = { actions.onAddGroup() }),
                singleLine = true,
                cursorBrush = SolidColor(colors.accent),
                decorationBox = { inner ->
                    Box(contentAlignment = Alignment.CenterStart) {
                        // The placeholder shows only while the field is empty, so the first typed
                        // character hides it.
                        if (state.newGroupName.isEmpty()) {
                            Text(
                                text = stringResource(R.string.recordings_list_new_group),
                                color = colors.muted,
                                style = Callout,
                            )
                        }
                        // inner() must always run, or the field draws no text or cursor; the
                        // placeholder is drawn before it so the typed text sits on top.
                        inner()
                    }
                },
            )
            // This does the same as the keyboard's Done action. Neither one clears newGroupName
            // here, because the caller owns that text.
            Box(
                modifier =
                    Modifier
                        .minimumTouchTarget()
                        .clickable(role = Role.Button) { actions.onAddGroup() },
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    text = stringResource(R.string.recordings_list_add_group),
                    color = colors.ink,
                    style = Callout,
                )
            }
        }
    }
}
