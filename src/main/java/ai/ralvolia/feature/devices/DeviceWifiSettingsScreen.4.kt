package ai.ralvolia.feature.devices

import ai.ralvolia.bleprotocol.SavedWifiProfile
import ai.ralvolia.designsystem.RalvoliaLayout
import ai.ralvolia.designsystem.RalvoliaTextStyles
import ai.ralvolia.designsystem.RalvoliaTheme
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.size
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp

/**
 * One network stored on the device: Wi-Fi icon, SSID with its connection/auto-connect status,
 * and an overflow menu offering Connect (when not the current network), toggling auto-connect,
 * and Delete. The menu button is disabled and dimmed when [enabled] is false.
 */
@Composable
private fun SavedNetworkRow(
    profile: SavedWifiProfile,
    isCurrent: Boolean,
    enabled: Boolean,
    actions: DeviceWifiSettingsActions,
) {
    val colors = RalvoliaTheme.colors
    // The expanded flag lives per row and is handed to each action handler, so a handler can
    // collapse this menu itself after acting.
    val menuState = remember { mutableStateOf(false) }

    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = RalvoliaLayout.minimumTouchTarget),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Decorative icon; its tint alone marks the current network.
        Icon(
            painter = painterResource(R.drawable.devices_ic_wifi),
            contentDescription = null,
            modifier = Modifier.size(20.dp),
            tint = if (isCurrent) colors.online else colors.muted,
        )
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(2.dp),
        ) {
            Text(
                text = profile.ssid,
                color = colors.ink,
                style = DevicesTextStyles.body,
            )
            // Four captions cover every combination of current versus saved and auto versus manual
            // connect.
            Text(
                text = stringResource(
                    if (isCurrent) {
                        if (profile.autoConnect) R.string.devices_wifi_connected_auto
                        else R.string.devices_wifi_connected
                    } else {
                        if (profile.autoConnect) R.string.devices_wifi_saved_auto
                        else R.string.devices_wifi_saved_manual
                    },
                ),
                color = colors.muted,
                style = RalvoliaTextStyles.caption,
            )
        }
        // The wrapping Box anchors the DropdownMenu to the button so it opens next to it.
        Box {
            // The SSID is part of the label so screen-reader users can tell apart the otherwise
            // identical menu buttons on each row.
            val moreActionsLabel = stringResource(R.string.devices_more_actions, profile.ssid)
            // When disabled, the button keeps its touch-target size and stays in the layout, so
            // rows do not shift; it only ignores taps and is dimmed to 40%.
            Box(
                modifier = Modifier
                    .size(RalvoliaLayout.minimumTouchTarget)
                    .clickable(enabled = enabled, role = Role.Button) {
                        menuState.setMenuExpanded(true)
                    }
                    .semantics { contentDescription = moreActionsLabel }
                    .alpha(if (enabled) 1f else 0.4f),
                contentAlignment = Alignment.Center,
            ) {
                // Null description because the enclosing Box already carries the spoken label.
                Icon(
                    painter = painterResource(R.drawable.devices_ic_ellipsis_circle),
                    contentDescription = null,
                    modifier = Modifier.size(24.dp),
                    tint = colors.accent,
                )
            }
            DropdownMenu(
                expanded = menuState.isMenuOpen(),
                onDismissRequest = { menuState.setMenuExpanded(false) },
            ) {
                // Connect is left out for the current network because the device is already on it.
                if (!isCurrent) {
                    DropdownMenuItem(
                        text = { connectLabel() },
                        onClick = { actions.onConnectClick(profile, menuState) },
                    )
                }
                // The label names the action, not the state: an auto-connect profile is offered
                // "off", any other "on".
                DropdownMenuItem(
                    text = {
                        Text(
                            text = stringResource(
                                if (profile.autoConnect) R.string.devices_wifi_auto_off
                                else R.string.devices_wifi_auto_on,
                            ),
                        )
                    },
                    onClick = { actions.onAutoConnectClick(profile, menuState) },
                )
                DropdownMenuItem(
                    text = {
                        Text(
                            text = stringResource(R.string.devices_wifi_delete),
                            color = colors.danger,
                        )
                    },
                    onClick = { actions.onDeleteClick(profile, menuState) },
                )
            }
        }
    }
}
