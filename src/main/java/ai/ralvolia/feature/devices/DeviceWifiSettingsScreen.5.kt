package ai.ralvolia.feature.devices

import ai.ralvolia.bleprotocol.BleProtocol
import ai.ralvolia.bleprotocol.DiscoveredDevice
import ai.ralvolia.bleprotocol.SavedWifiProfile
import ai.ralvolia.designsystem.RalvoliaTheme
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
internal fun SavedNetworkRow(
    profile: SavedWifiProfile,
    isForgetting: Boolean,
    actions: DeviceWifiSettingsActions,
) {
    val colors = RalvoliaTheme.colors
    // Keyed on the profile id, so a row slot reused for another profile starts with its menu
    // closed rather than inheriting the previous open state.
    var menuExpanded by remember(profile.id) { mutableStateOf(false) }
    // Order sets precedence: a pending removal hides the connected or auto pill, and connected
    // outranks auto. Null means no pill is drawn.
    val status = when {
        isForgetting -> stringResource(R.string.devices_wifi_profile_removing)
        profile.connected -> stringResource(R.string.devices_wifi_connected_pill)
        profile.autoConnect -> stringResource(R.string.devices_wifi_auto)
        else -> null
    }

    DevicePanel(
        containerColor = colors.panelSunken,
        strokeColor = colors.ruleSoft,
        contentPadding = PaddingValues(4.dp, 4.dp, 2.dp, 4.dp),
    ) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Decorative, because the SSID text beside it carries the meaning.
            Icon(
                painter = painterResource(R.drawable.devices_ic_wifi),
                contentDescription = null,
                modifier = Modifier.size(18.dp),
                tint = colors.ink,
            )
            // Weight 1 makes the SSID take the free width, which keeps the pill and the menu
            // button at the row's end.
            Text(
                profile.ssid,
                Modifier.weight(1f),
                colors.ink,
                style = DevicesTextStyles.subheadline,
            )
            if (status != null) {
                Text(
                    status,
                    color = colors.inkMuted,
                    style = MonoStyles.mono(size = 9.sp, weight = FontWeight.Bold),
                )
            }
            // The Box anchors the dropdown to the overflow button.
            Box {
                // The menu cannot be opened while this profile is being forgotten.
                IconButton(
                    onClick = { menuExpanded = !menuExpanded },
                    enabled = !isForgetting,
                ) {
                    Icon(
                        painter = painterResource(R.drawable.devices_ic_more_vert),
                        contentDescription = stringResource(R.string.devices_wifi_more_actions),
                    )
                }
                DropdownMenu(
                    expanded = menuExpanded,
                    onDismissRequest = { menuExpanded = false },
                ) {
                    // Connect is offered only for a profile that is not already connected.
                    if (!profile.connected) {
                        DropdownMenuItem(
                            text = { Text(stringResource(R.string.devices_wifi_connect)) },
                            onClick = {
                                menuExpanded = false
                                actions.onConnect(profile)
                            },
                        )
                    }
                    // The label names the action a tap will take, so it shows the opposite of the
                    // current auto-connect setting, and the click sends that negated value.
                    DropdownMenuItem(
                        text = {
                            Text(
                                if (profile.autoConnect) {
                                    stringResource(R.string.devices_wifi_auto_off)
                                } else {
                                    stringResource(R.string.devices_wifi_auto_on)
                                },
                            )
                        },
                        onClick = {
                            menuExpanded = false
                            actions.onSetAutoConnect(profile, !profile.autoConnect)
                        },
                    )
                    DropdownMenuItem(
                        text = { Text(stringResource(R.string.devices_wifi_delete)) },
                        onClick = {
                            menuExpanded = false
                            actions.onRequestDelete(profile)
                        },
                    )
                }
            }
        }
    }
}

@Composable
private fun SelectedDevicePanel(
    device: DiscoveredDevice,
    state: DeviceWifiSettingsUiState,
    actions: DeviceWifiSettingsActions,
) {
    val colors = RalvoliaTheme.colors
    DevicePanel {
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(
                painter = painterResource(R.drawable.devices_ic_drive),
                contentDescription = null,
                modifier = Modifier.size(18.dp),
                tint = colors.ink,
            )
            val deviceTitle = wifiDeviceTitle(device)
            Text(deviceTitle, Modifier.weight(1f), colors.ink, style = DevicesTextStyles.subheadline)
            // Switching device is disabled while the screen is busy.
            DevicesTextButton(
                text = stringResource(R.string.devices_wifi_other_device),
                onClick = actions.onOtherDevice,
                enabled = !state.busy,
                style = DevicesTextStyles.subheadline,
            )
        }
    }
}

// Shows the device's short code when its name carries one, otherwise the raw name.
@Composable
fun wifiDeviceTitle(device: DiscoveredDevice): String {
    val code = BleProtocol.deviceCode(device.name)
    return if (code == null) {
        device.name
    } else {
        stringResource(R.string.devices_wifi_code, code)
    }
}
