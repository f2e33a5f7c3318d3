package ai.ralvolia.feature.recordings.list

import ai.ralvolia.designsystem.RalvoliaLayout
import ai.ralvolia.designsystem.RalvoliaTheme
import ai.ralvolia.feature.recordings.R
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp

// More-actions menu of the recordings list: an icon button that opens a dropdown with the
// export entry, which is enabled only while online.
@Composable
private fun MoreActionsMenu(
    isOnline: Boolean,
    onExport: () -> Unit,
) {
    val colors = RalvoliaTheme.colors
    // Held with remember only, so the open state survives recomposition but resets to closed if
    // the screen is recreated.
    val expanded = remember { mutableStateOf(false) }
    Box(contentAlignment = Alignment.TopStart) {
        // The tap area keeps the minimum touch target even though the icon is only 22dp.
        Box(
            modifier =
                Modifier
                    .size(RalvoliaLayout.minimumTouchTarget)
                    .clickable(role = Role.Button, onClick = { expanded.value = true }),
            contentAlignment = Alignment.Center,
        ) {
            // Screen readers announce this label because the button has no visible text.
            Icon(
                painter = painterResource(R.drawable.recordings_list_ic_more_horiz),
                contentDescription = stringResource(R.string.recordings_list_more_actions),
                modifier = Modifier.size(22.dp),
                tint = colors.ink,
            )
        }
        // Anchored to the enclosing Box, so the menu opens from the button's top-start corner.
        DropdownMenu(
            expanded = expanded.value,
            onDismissRequest = { expanded.value = false },
            containerColor = colors.card,
        ) {
            // Disabled while offline, so export cannot be started without a connection. The click
            // closes the menu before calling onExport, so the menu is already dismissed when
            // export runs.
            DropdownMenuItem(
                text = { Text(text = stringResource(R.string.recordings_list_export_action), color = RalvoliaTheme.colors.ink) },
                onClick = {
                    expanded.value = false
                    onExport()
                },
                leadingIcon = {
                    Icon(
                        painter = painterResource(R.drawable.recordings_list_ic_download),
                        contentDescription = null,
                        tint = RalvoliaTheme.colors.ink,
                    )
                },
                enabled = isOnline,
            )
        }
    }
}
