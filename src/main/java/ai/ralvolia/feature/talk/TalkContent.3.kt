package ai.ralvolia.feature.talk

import ai.ralvolia.designsystem.RalvoliaTheme
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

    private fun MutableState<Boolean>.isVisible(): Boolean = value

    private fun MutableState<Boolean>.withVisibility(value: Boolean) {
        this.value = value
    }

    /**
     * Each menu action here closes the sort menu before calling its callback, so the menu is
     * already dismissed even if the callback throws or changes the screen.
     */
    private fun TalkActions.selectSort(sort: TalkSort, isSortMenuOpen: MutableState<Boolean>) {
        isSortMenuOpen.withVisibility(false)
        onSelectSort(sort)
    }

    private fun TalkActions.viewHistory(isSortMenuOpen: MutableState<Boolean>) {
        isSortMenuOpen.withVisibility(false)
        onOpenHistory()
    }

    private fun TalkActions.toggleFinding(isSortMenuOpen: MutableState<Boolean>) {
        isSortMenuOpen.withVisibility(false)
        onToggleFinding()
    }

/**
 * A null selected leaves out the leading icon; true or false always reserves a 20dp slot, checked
 * only when true, so selectable items line up.
 */
@Composable
private fun TalkMenuItem(text: String, selected: Boolean? = null, onClick: () -> Unit) {
    val colors = RalvoliaTheme.colors
    DropdownMenuItem(
        text = { Text(text, style = TalkText.body, color = colors.ink) },
        onClick = onClick,
        leadingIcon = selected?.let { chosen ->
            {
                // The box keeps the icon slot sized even when the item is not selected.
                Box(Modifier.size(20.dp)) {
                    if (chosen) {
                        Icon(Icons.Filled.Check, contentDescription = null, tint = colors.ink, modifier = Modifier.size(20.dp))
                    }
                }
            }
        },
    )
}
