package ai.ralvolia.feature.devices

import ai.ralvolia.designsystem.RalvoliaColorScheme
import ai.ralvolia.designsystem.RalvoliaSpacing
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.rememberVectorPainter
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

// Body of the Wi-Fi panel in the add-device sheet: heading, scanning indicator,
// network list and the rescan button.
@Composable
private fun addDeviceWifiPanelContent(
    state: AddDeviceWifiUiState,
    actions: AddDeviceWifiActions,
    scheme: RalvoliaColorScheme,
) {
    PanelHeading(stringResource(R.string.devices_wifi_networks))
    // The indicator sits above any networks already listed; the list is not cleared while
    // scanning.
    if (state.scanning) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(RalvoliaSpacing.sm),
        ) {
            DevicesProgress()
            Text(
                stringResource(R.string.devices_wifi_scanning),
                color = scheme.ink,
                style = DevicesTextStyles.body,
            )
        }
    }

    // An empty list draws nothing here, leaving only the heading and the rescan button.
    if (state.networks.isNotEmpty()) {
        Column {
            state.networks.forEach { network ->
                val selected = network.ssid == state.ssid
                // Rows stay tappable during a scan but not while joining, so the picked network
                // cannot change mid-join.
                DevicesRowButton(
                    onClick = { actions.onPickNetwork(network) },
                    enabled = !state.joining,
                ) {
                    // A row shows as checked when its SSID equals the chosen one, so several
                    // networks sharing that SSID all show checked.
                    Icon(
                        painter = if (selected) {
                            rememberVectorPainter(Icons.Filled.CheckCircle)
                        } else {
                            painterResource(R.drawable.devices_ic_circle)
                        },
                        contentDescription = null,
                        modifier = Modifier.size(20.dp),
                        tint = if (selected) scheme.accent else scheme.contentSecondary,
                    )
                    Text(
                        text = network.ssid,
                        color = scheme.ink,
                        style = DevicesTextStyles.body,
                        modifier = Modifier.weight(1f),
                    )
                    // The lock marks secured networks and has no content description.
                    if (!network.isOpen) {
                        Icon(
                            painter = rememberVectorPainter(Icons.Filled.Lock),
                            contentDescription = null,
                            modifier = Modifier.size(14.dp),
                            tint = scheme.ink,
                        )
                    }
                }
            }
        }
    }

    // Rescanning is disabled while a scan or a join is running, so a new scan never starts on top
    // of either.
    DevicesTextButton(
        text = stringResource(R.string.devices_wifi_scan_again),
        icon = painterResource(R.drawable.devices_ic_refresh),
        enabled = !state.scanning && !state.joining,
        onClick = actions.onScanAgain,
    )
}
