/*
 * Supplies the interaction pieces of a recording row: a Modifier that handles tap and long press
 * and shows the row to accessibility services as one node with open and delete actions, and a
 * wrapper that deletes by swiping the row from end to start. Neither removes anything itself; both
 * only call the onDelete they are given.
 */
package ai.ralvolia.feature.recordings.list

import ai.ralvolia.designsystem.RalvoliaSpacing
import ai.ralvolia.designsystem.RalvoliaTextStyles
import ai.ralvolia.designsystem.RalvoliaTheme
import ai.ralvolia.feature.recordings.R

import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Icon
import androidx.compose.material3.SwipeToDismissBox
import androidx.compose.material3.SwipeToDismissBoxValue
import androidx.compose.material3.Text
import androidx.compose.material3.rememberSwipeToDismissBoxState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.CustomAccessibilityAction
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.customActions
import androidx.compose.ui.semantics.onClick
import androidx.compose.ui.semantics.role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import kotlinx.coroutines.launch

/**
 * A null onClick makes the row read-only: only the summary is exposed, and onLongClick, openHint
 * and onDelete have no effect.
 */
@Composable
fun recordingRowInteraction(
    summary: String,
    openHint: String?,
    onClick: (() -> Unit)?,
    onLongClick: (() -> Unit)?,
    deleteLabel: String,
    onDelete: (() -> Unit)?,
): Modifier =
    if (onClick == null) {
        // Clearing child semantics makes a screen reader announce the summary once instead of
        // every text inside the row.
        Modifier.clearAndSetSemantics {
            contentDescription = summary
        }
    } else {
        Modifier
            .combinedClickable(
                onClickLabel = openHint,
                onLongClick = onLongClick,
                onClick = onClick,
            ).clearAndSetSemantics {
                // Role, click label and callback are set in this block so the single merged node
                // exposes them, matching the pointer behavior of combinedClickable.
                contentDescription = summary
                role = Role.Button
                // Returning true tells the accessibility framework the action was handled.
                onClick(label = openHint) {
                    onClick()
                    true
                }
                // The delete action is listed only when onDelete exists, giving screen reader
                // users a way to delete without swiping.
                if (onDelete != null) {
                    customActions =
                        listOf(
                            CustomAccessibilityAction(deleteLabel) {
                                onDelete()
                                true
                            },
                        )
                }
            }
    }

/**
 * When enabled is false the swipe gesture is off but content is still shown as usual.
 */
@Composable
fun RecordingSwipeToDelete(
    enabled: Boolean,
    onDelete: () -> Unit,
    content: @Composable () -> Unit,
) {
    // The scope is needed because reset is a suspend function, while onDismiss below is a plain
    // callback.
    val state = rememberSwipeToDismissBoxState()
    val scope = rememberCoroutineScope()
    val colors = RalvoliaTheme.colors
    // Only end-to-start dismissal is enabled; the danger-colored background with icon and label
    // shows behind the row while it is dragged.
    SwipeToDismissBox(
        state = state,
        backgroundContent = {
            Row(
                modifier =
                    Modifier
                        .fillMaxSize()
                        .background(colors.danger)
                        .padding(horizontal = RalvoliaSpacing.lg),
                horizontalArrangement = Arrangement.spacedBy(RalvoliaSpacing.sm, Alignment.End),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The icon has no description since the Text beside it already gives the label.
                Icon(
                    imageVector = Icons.Filled.Delete,
                    contentDescription = null,
                    modifier = Modifier.size(20.dp),
                    tint = colors.onAccent,
                )
                Text(
                    text = stringResource(R.string.recordings_list_delete_action),
                    color = colors.onAccent,
                    fontWeight = FontWeight.SemiBold,
                    style = RalvoliaTextStyles.secondary,
                )
            }
        },
        enableDismissFromStartToEnd = false,
        enableDismissFromEndToStart = true,
        gesturesEnabled = enabled,
        onDismiss = { value ->
            if (value == SwipeToDismissBoxValue.EndToStart) onDelete()
            // Always snap the row back; removal is up to onDelete.
            scope.launch { state.reset() }
        },
    ) {
        content()
    }
}
