package ai.ralvolia.feature.devices

import ai.ralvolia.appcore.DeviceProvisioningStore
import ai.ralvolia.designsystem.RalvoliaColorScheme
import ai.ralvolia.designsystem.RalvoliaSpacing
import ai.ralvolia.designsystem.RalvoliaTextStyles
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/** Devices — the scanned-device list (scanning progress / empty copy / rows) and the rescan button. */
@Composable
fun DeviceSection(state: DeviceProvisioningUiState, actions: DeviceProvisioningActions, scheme: RalvoliaColorScheme) {
    DevicePanel {
        PanelHeading(stringResource(id = R.string.devices_provision_nearby))
        when {
            // Checked first, so while a scan runs, the progress row replaces both the empty copy
            // and any list left from an earlier scan.
            state.phase == DeviceProvisioningStore.Phase.SCANNING_DEVICES -> Row(
                horizontalArrangement = Arrangement.spacedBy(RalvoliaSpacing.sm),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                DevicesProgress()
                Text(text = stringResource(id = R.string.devices_provision_scanning), color = scheme.ink, style = DevicesTextStyles.body)
            }
            // Reached only when not scanning, so an empty result shows the no-devices copy instead
            // of a blank panel.
            state.devices.isEmpty() -> Column(verticalArrangement = Arrangement.spacedBy(5.dp)) {
                Text(text = stringResource(id = R.string.devices_provision_none_title), color = scheme.ink, fontWeight = FontWeight.SemiBold, style = DevicesTextStyles.callout)
                Text(text = stringResource(id = R.string.devices_provision_none_message), color = scheme.muted, style = DevicesTextStyles.subheadline)
            }
            else -> if (state.devices.isNotEmpty()) {
                Column {
                    state.devices.forEach { device ->
                        val select = remember(actions, device) { { actions.onSelectDevice(device) } }
                        // The click lambda is remembered per device and rebuilt only when actions
                        // or device change, so each row keeps a stable onClick across
                        // recompositions.
                        DevicesRowButton(onClick = select) {
                            // weight(1f) gives the name whatever width the signal text leaves,
                            // keeping the reading at the row's end.
                            DevicesLabel(
                                text = device.name,
                                icon = painterResource(id = R.drawable.devices_ic_drive),
                                color = scheme.ink,
                                modifier = Modifier.weight(1f),
                            )
                            Text(text = signalText(device.rssi), color = scheme.contentSecondary, style = RalvoliaTextStyles.caption)
                        }
                    }
                }
            }
        }
        // Outside the when, so rescan shows in every state, but it cannot be tapped while isBusy
        // holds.
        DevicesTextButton(
            text = stringResource(id = R.string.devices_provision_rescan),
            onClick = actions.onSearchAgain,
            icon = painterResource(id = R.drawable.devices_ic_refresh),
            enabled = !state.isBusy,
        )
    }
}
