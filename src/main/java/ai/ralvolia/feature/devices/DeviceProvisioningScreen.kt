package ai.ralvolia.feature.devices

import ai.ralvolia.appcore.DeviceProvisioningStore
import ai.ralvolia.designsystem.RalvoliaLayout
import ai.ralvolia.designsystem.RalvoliaTheme
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material.icons.outlined.Sensors
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.vector.rememberVectorPainter
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

/**
 * Hosts the focus and bring-into-view requesters so callers can pass their own to drive the Wi-Fi
 * form; by default each is remembered for the lifetime of this composition.
 */
@Composable
fun DeviceProvisioningContent(
    state: DeviceProvisioningUiState,
    actions: DeviceProvisioningActions,
    modifier: Modifier = Modifier,
    passwordFocus: FocusRequester = remember { FocusRequester() },
    credentials: BringIntoViewRequester = remember { BringIntoViewRequester() },
) {
    val colors = RalvoliaTheme.colors
    Column(
        modifier = modifier.fillMaxSize().background(color = colors.canvas),
    ) {
        DevicesTopBar(
            title = stringResource(id = R.string.devices_provision_title),
            onBack = actions.onBack,
        )
        // Only this inner column scrolls, so the top bar stays fixed while the form or list moves.
        Column(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .verticalScroll(rememberScrollState())
                    .padding(RalvoliaLayout.pageHorizontalInset),
            verticalArrangement = Arrangement.spacedBy(space = 20.dp),
        ) {
            DevicesLabel(
                text = stringResource(id = R.string.devices_provision_instruction),
                icon = rememberVectorPainter(Icons.Outlined.Info),
                textStyle = DevicesTextStyles.subheadline,
                foregroundColor = colors.muted,
                spacing = 18.dp,
                verticalAlignment = Alignment.Top,
            )
            // Branch order matters: with no selected device the list always shows, even if the
            // phase is COMPLETED. The success panel needs both a selection and COMPLETED. Anything
            // else shows the form.
            if (state.selectedDevice == null) {
                DeviceSection(state = state, actions = actions)
            } else if (state.phase == DeviceProvisioningStore.Phase.COMPLETED) {
                SuccessSection(state = state, actions = actions)
            } else {
                SelectedDeviceSection(state = state, actions = actions)
                WifiSection(
                    state = state,
                    actions = actions,
                    passwordFocus = passwordFocus,
                    credentials = credentials,
                )
                ProvisionAction(state = state, actions = actions)
            }
            // The status block sits below whichever branch was drawn and appears only when
            // statusText is non-null.
            if (state.statusText != null) {
                StatusSection(state = state, actions = actions)
            }
        }
    }
}

@Composable
private fun DeviceSection(state: DeviceProvisioningUiState, actions: DeviceProvisioningActions) {
    val colors = RalvoliaTheme.colors
    DevicePanel {
        // An empty list shows one non-clickable scanning row marked as both first and last row.
        if (state.devices.isEmpty()) {
            DevicePanelRow(
                firstRow = true,
                lastRow = true,
                title = stringResource(id = R.string.devices_provision_scanning),
                icon = Icons.Outlined.Sensors,
                iconTint = colors.muted,
            )
        } else {
            // First and last flags come from the index, so a single device gets both set to true.
            state.devices.forEachIndexed { index, device ->
                DevicePanelRow(
                    firstRow = index == 0,
                    lastRow = index == state.devices.lastIndex,
                    title = device.displayName,
                    subtitle = device.softwareVersion.value(),
                    onClick = {
                        actions.onDeviceSelected(device.id)
                    },
                    leadingContent = {
                        DevicesLabel(
                            text = device.displayName,
                            icon = rememberVectorPainter(Icons.Outlined.Sensors),
                            textStyle = DevicesTextStyles.body,
                            foregroundColor = colors.ink,
                        )
                    },
                )
            }
        }
    }
}
