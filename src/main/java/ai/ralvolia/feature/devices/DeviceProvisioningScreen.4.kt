package ai.ralvolia.feature.devices

import ai.ralvolia.appcore.DeviceProvisioningStore
import ai.ralvolia.designsystem.RalvoliaColorScheme
import ai.ralvolia.designsystem.RalvoliaSpacing
import ai.ralvolia.designsystem.RalvoliaTextStyles
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.foundation.relocation.bringIntoViewRequester
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.vector.rememberVectorPainter
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp

// The Wi-Fi section of the device provisioning screen: the scan status, the list of
// networks to pick from, the refresh button, and the SSID and password fields.
@Composable
fun WifiSection(
    state: DeviceProvisioningUiState,
    actions: DeviceProvisioningActions,
    bringIntoViewRequester: BringIntoViewRequester,
    scheme: RalvoliaColorScheme,
    passwordFocusRequester: FocusRequester,
) {
    DevicePanel {
        PanelHeading(stringResource(R.string.devices_provision_wifi))
        if (state.phase == DeviceProvisioningStore.Phase.READING_WIFI) {
            Row(horizontalArrangement = Arrangement.spacedBy(RalvoliaSpacing.sm), verticalAlignment = Alignment.CenterVertically) {
                DevicesProgress()
                Text(stringResource(R.string.devices_wifi_scan_scanning), style = DevicesTextStyles.body, color = scheme.ink)
            }
        }
        // Only UNSUPPORTED has its own message. Any other scan issue shows the generic failure
        // text.
        state.wifiScanIssue?.let { issue ->
            Text(
                stringResource(
                    if (issue == DeviceProvisioningStore.WifiScanIssue.UNSUPPORTED)
                        R.string.devices_wifi_scan_unsupported
                    else R.string.devices_wifi_scan_failed,
                ),
                style = RalvoliaTextStyles.caption, color = scheme.danger,
            )
        }
        // With no networks, no list is drawn, and only refresh and the manual fields remain.
        if (state.networks.isNotEmpty()) {
            Column {
                state.networks.forEach { network ->
                    val selected = state.selectedNetwork == network.ssid
                    // Selection is matched by SSID alone, so if the list holds two entries with
                    // the same SSID, both show the check mark. Rows cannot be picked while the
                    // screen is busy.
                    DevicesRowButton(onClick = { actions.onSelectNetwork(network) }, enabled = !state.isBusy) {
                        Icon(
                            painter = if (selected) rememberVectorPainter(Icons.Filled.CheckCircle) else painterResource(R.drawable.devices_ic_circle),
                            contentDescription = null, tint = if (selected) scheme.accent else scheme.contentSecondary, modifier = Modifier.size(20.dp),
                        )
                        Text(network.ssid, style = DevicesTextStyles.body, color = scheme.contentPrimary, modifier = Modifier.weight(1f))
                        if (!network.isOpen) {
                            Icon(rememberVectorPainter(Icons.Filled.Lock), contentDescription = null, tint = scheme.contentPrimary, modifier = Modifier.size(16.dp))
                        }
                        // The strength icon switches at -70: an RSSI of -65 gets the plain Wi-Fi
                        // icon, while -71 or -80 gets the exclamation variant.
                        Icon(
                            painter = painterResource(if (network.rssi >= -70) R.drawable.devices_ic_wifi else R.drawable.devices_ic_wifi_exclamation),
                            contentDescription = null, tint = scheme.contentPrimary, modifier = Modifier.size(18.dp),
                        )
                    }
                }
            }
        }
        // Refresh uses a narrower condition than the fields. Only an ongoing scan or a send
        // disables it.
        DevicesTextButton(stringResource(R.string.devices_wifi_scan_refresh), actions.onRescanWifi, painter = painterResource(R.drawable.devices_ic_refresh), enabled = state.phase != DeviceProvisioningStore.Phase.READING_WIFI && !state.isSending)

        // The requester wraps both fields and the caption, so bringing it into view reveals all
        // three together.
        Column(
            modifier = Modifier.bringIntoViewRequester(bringIntoViewRequester),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // Autocorrect is off so the typed SSID is kept exactly as entered. The Next action
            // moves focus on toward the password field.
            DevicesTextField(
                value = state.ssid, onValueChange = actions.onSsidChange, label = stringResource(R.string.devices_provision_ssid),
                enabled = !state.isBusy,
                keyboardOptions = KeyboardOptions(autoCorrectEnabled = false, imeAction = ImeAction.Next),
            )
            // Pressing Done on the keyboard starts provisioning only when canStart holds.
            // Otherwise it does nothing.
            DevicesPasswordField(
                value = state.password, onValueChange = actions.onPasswordChange,
                visible = state.isPasswordVisible,
                onToggleVisible = actions.onTogglePasswordVisible, enabled = !state.isBusy,
                focusRequester = passwordFocusRequester,
                keyboardActions = KeyboardActions(onDone = { if (state.canStart) actions.onStart() }),
            )
            Text(stringResource(R.string.devices_provision_password_saved), style = RalvoliaTextStyles.caption, color = scheme.muted)
        }
    }
}
