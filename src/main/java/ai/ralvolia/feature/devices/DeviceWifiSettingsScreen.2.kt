package ai.ralvolia.feature.devices

import ai.ralvolia.designsystem.RalvoliaColorScheme
import ai.ralvolia.designsystem.RalvoliaIcons
import ai.ralvolia.designsystem.RalvoliaSpacing
import ai.ralvolia.designsystem.RalvoliaTextStyles
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

// Content of the nearby-device panel: scan progress, the devices found so far and a rescan button.
@Composable
private fun NearbyPanelContent(
    state: DeviceWifiSettingsUiState,
    scheme: RalvoliaColorScheme,
    actions: DeviceWifiSettingsActions,
    devicePanel: ColumnScope,
) {
    PanelHeading(stringResource(R.string.devices_wifi_nearby))
    if (state.searching) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(RalvoliaSpacing.sm),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            DevicesProgress()
            Text(
                stringResource(R.string.devices_wifi_searching),
                style = DevicesTextStyles.body,
                color = scheme.ink,
            )
        }
        // The no-device note appears only while a search is still running and at least one round
        // has already come back empty.
        if (state.emptyRounds > 0) {
            Text(
                stringResource(R.string.devices_wifi_no_device),
                style = RalvoliaTextStyles.caption,
                color = scheme.muted,
            )
        }
    }
    if (state.nearby.isNotEmpty()) {
        Column {
            // Each row's click lambda is remembered per actions and device, so the button receives
            // the same lambda across recompositions until either changes.
            state.nearby.forEach { device ->
                DevicesRowButton(onClick = remember(actions, device) { { actions.onSelectDevice(device) } }) {
                    Icon(
                        painterResource(R.drawable.devices_ic_drive),
                        null,
                        modifier = Modifier.size(20.dp),
                        tint = scheme.ink,
                    )
                    Column(
                        modifier = Modifier.weight(1f),
                        verticalArrangement = Arrangement.spacedBy(2.dp),
                    ) {
                        Text(wifiDeviceTitle(device), style = DevicesTextStyles.body, color = scheme.ink)
                        // Devices whose id is in accountDeviceIds get an extra caption marking
                        // them as the user's own.
                        if (device.id in state.accountDeviceIds) {
                            Text(
                                stringResource(R.string.devices_wifi_yours),
                                style = RalvoliaTextStyles.caption,
                                color = scheme.muted,
                            )
                        }
                    }
                    // Signal strength is shown as the raw rssi with a dBm suffix, for example "-60
                    // dBm".
                    Text(
                        "${device.rssi} dBm",
                        style = RalvoliaTextStyles.caption,
                        color = scheme.muted,
                    )
                    Icon(
                        painterResource(RalvoliaIcons.actionChevronRight),
                        null,
                        modifier = Modifier.size(12.dp),
                        tint = scheme.ink,
                    )
                }
            }
        }
    }
    // The rescan button is always shown; only busy disables it, so it can still be pressed while
    // searching unless busy is also set.
    DevicesTextButton(
        stringResource(R.string.devices_wifi_scan_again),
        actions.onScanAgain,
        icon = painterResource(R.drawable.devices_ic_refresh),
        enabled = !state.busy,
    )
}
