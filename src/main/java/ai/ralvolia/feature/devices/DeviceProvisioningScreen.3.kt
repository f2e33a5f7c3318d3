package ai.ralvolia.feature.devices

import ai.ralvolia.designsystem.RalvoliaTheme
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.foundation.relocation.bringIntoViewRequester
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusEvent
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import kotlinx.coroutines.launch

@Composable
private fun SelectedDeviceSection(
    state: DeviceProvisioningUiState,
    actions: DeviceProvisioningActions,
) {
    val colors = RalvoliaTheme.colors
    DevicePanel {
        PanelHeading(title = stringResource(R.string.devices_provision_device))
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                text = stringResource(R.string.devices_provision_selected),
                style = DevicesTextStyles.body,
                color = colors.ink,
            )
            // The weighted spacer takes the free width, pushing the device name to the row's end.
            Spacer(Modifier.weight(1f))
            // Shows a dash when no device is selected.
            Text(
                text = state.selectedDevice?.name ?: "—",
                style = DevicesTextStyles.body,
                color = colors.muted,
            )
        }
        // Disabled while sending, so the target device can't be swapped during a send.
        DevicesTextButton(
            label = stringResource(R.string.devices_provision_change_device),
            onClick = actions.onChangeDevice,
            leadingIcon = painterResource(R.drawable.devices_ic_antenna),
            enabled = !state.isSending,
        )
    }
}

/**
 * Opt-in is needed because bringIntoViewRequester is experimental foundation API.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
private fun WifiSection(
    state: DeviceProvisioningUiState,
    actions: DeviceProvisioningActions,
    passwordFocus: FocusRequester,
    credentials: BringIntoViewRequester,
) {
    val colors = RalvoliaTheme.colors

    DevicePanel {
        // The scope is tied to this panel's composition, so a pending bringIntoView is cancelled
        // if the panel goes away.
        val scope = rememberCoroutineScope()
        // remember, not rememberSaveable, so the password goes back to masked after a
        // configuration change or when this panel leaves composition.
        var passwordVisible by remember { mutableStateOf(false) }

        PanelHeading(title = stringResource(R.string.devices_provision_wifi_section))

        // SSID field. Its error state lights when validation fails and the user
        // cannot go on via "use anyway".
        val ssidError =
            state.phase == ProvisioningPhase.ValidationFailed &&
                state.fieldErrors.any { it.field == WifiField.Ssid } &&
                !state.canUseAnyway
        // The requester sits on this field's modifier, so bringIntoView scrolls to this field's
        // bounds.
        RalvoliaTextField(
            value = state.ssid,
            onValueChange = actions.onSsidChanged,
            label = stringResource(R.string.devices_provision_ssid),
            error = ssidError,
            enabled = !state.isSending,
            modifier =
                Modifier
                    .fillMaxWidth()
                    .bringIntoViewRequester(credentials)
                    .onFocusEvent { event ->
                        if (event.isFocused) {
                            // Scroll the credentials into view once the field gains
                            // focus, so the soft keyboard doesn't cover them.
                            scope.launch { credentials.bringIntoView() }
                        }
                    },
        )

        // Password field with eye-reveal affordance.
        RalvoliaTextField(
            value = state.password,
            onValueChange = actions.onPasswordChanged,
            label = stringResource(R.string.devices_provision_password),
            visualTransformation =
                if (passwordVisible) VisualTransformation.None else PasswordVisualTransformation(),
            trailingIcon = {
                TextButton(onClick = { passwordVisible = !passwordVisible }) {
                    // The label names the next action, so it reads "Hide" while the password is
                    // visible.
                    Text(
                        text = if (passwordVisible) "Hide" else "Show",
                        style = DevicesTextStyles.sub,
                        color = colors.muted,
                    )
                }
            },
            enabled = !state.isSending,
            modifier =
                Modifier
                    .fillMaxWidth()
                    .focusRequester(passwordFocus),
        )

        // Per-field validation messages.
        if (state.phase == ProvisioningPhase.ValidationFailed) {
            // One message per entry in fieldErrors, so a repeated field shows its message twice;
            // an empty list shows none.
            for (err in state.fieldErrors) {
                // The when has no else branch, so a new WifiField value won't compile until it
                // gets a message here.
                val text =
                    when (err.field) {
                        WifiField.Ssid -> stringResource(R.string.devices_provision_ssid_error)
                        WifiField.Password -> stringResource(R.string.devices_provision_password_error)
                    }
                Text(text = text, style = DevicesTextStyles.sub, color = colors.error)
            }
        }

        // "Use anyway" affordance only when only a password error remains.
        if (state.canUseAnyway) {
            DevicesTextButton(
                label = stringResource(R.string.devices_provision_use_anyway),
                onClick = actions.onUseAnyway,
                enabled = !state.isSending,
            )
        }
    }
}
