package ai.ralvolia.feature.devices

import ai.ralvolia.appcore.DeviceProvisioningStore
import ai.ralvolia.designsystem.RalvoliaColorScheme
import ai.ralvolia.designsystem.RalvoliaSpacing
import ai.ralvolia.designsystem.RalvoliaTextStyles
import ai.ralvolia.designsystem.R as DesignSystemR
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.rememberVectorPainter
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

// Status section of the provisioning panel: the heading, the state icon with its busy indicator,
// the status text and detail, the owner confirmation countdown and the retry button.
@Composable
private fun ColumnScope.StatusSectionContent(
    isError: Boolean,
    state: DeviceProvisioningUiState,
    actions: DeviceProvisioningActions,
    scheme: RalvoliaColorScheme,
) {
    PanelHeading(stringResource(R.string.devices_provision_status))
    Row(
        horizontalArrangement = Arrangement.spacedBy(RalvoliaSpacing.sm),
        verticalAlignment = Alignment.Top,
    ) {
        if (state.isBusy) {
            DevicesProgress(modifier = Modifier.padding(top = 2.dp))
        }
        // The icon is always drawn. Its tint depends only on isError, not on the phase. It has no
        // content description because the text beside it carries the status.
        Icon(
            painter =
                when (state.phase) {
                    // FAILED gets the warning icon, COMPLETED the check mark, and every other
                    // phase the antenna.
                    DeviceProvisioningStore.Phase.FAILED -> rememberVectorPainter(Icons.Filled.Warning)
                    DeviceProvisioningStore.Phase.COMPLETED -> rememberVectorPainter(Icons.Filled.CheckCircle)
                    else -> painterResource(R.drawable.devices_ic_antenna)
                },
            contentDescription = null,
            modifier = Modifier.size(20.dp),
            tint = if (isError) scheme.danger else scheme.accent,
        )
        // weight(1f) gives the text column the width left after the indicator and icon, so long
        // text wraps there.
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(RalvoliaSpacing.xs),
        ) {
            val countdown = state.ownerConfirmationSecondsLeft
            // The countdown replaces the status title only while waiting for the device. A
            // non-null countdown in any other phase is ignored, and the normal title is shown
            // instead.
            if (countdown != null && state.phase == DeviceProvisioningStore.Phase.WAITING_FOR_DEVICE) {
                Text(
                    text = stringResource(R.string.devices_provision_state_confirm),
                    style = DevicesTextStyles.body,
                    color = scheme.ink,
                )
                state.statusDetail?.let {
                    Text(
                        text = it.resolve(),
                        style = RalvoliaTextStyles.caption,
                        color = scheme.contentSecondary,
                    )
                }
                Text(
                    text = stringResource(R.string.devices_provision_confirm_countdown, countdown),
                    style = DevicesTextStyles.countdown,
                    color = scheme.accent,
                )
            } else {
                Text(
                    text = stringResource(statusTitle(state.phase, state.outcome)),
                    style = DevicesTextStyles.body,
                    color = scheme.ink,
                )
                // Only this branch tints the detail with the danger colour on error. In the
                // countdown branch the detail always stays secondary.
                state.statusDetail?.let {
                    Text(
                        text = it.resolve(),
                        style = RalvoliaTextStyles.caption,
                        color = if (isError) scheme.danger else scheme.contentSecondary,
                    )
                }
            }
        }
    }
    // Retry needs both an error and a selected device. With no device selected, no retry button is
    // shown, even on error.
    if (isError && state.selectedDevice != null) {
        DevicesTextButton(stringResource(DesignSystemR.string.common_retry), actions.onRetry)
    }
}
