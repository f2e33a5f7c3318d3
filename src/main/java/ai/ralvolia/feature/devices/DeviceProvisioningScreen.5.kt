package ai.ralvolia.feature.devices

import ai.ralvolia.appcore.DeviceProvisioningStore
import ai.ralvolia.designsystem.RalvoliaSpacing
import ai.ralvolia.designsystem.RalvoliaTheme
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp

/**
 * Primary start control with a cancel link beneath it. The row is clickable only while canStart
 * holds, so cancelling while busy goes through the separate text button.
 */
@Composable
private fun ProvisionAction(
    state: DeviceProvisioningUiState,
    actions: DeviceProvisioningActions,
) {
    val colors = RalvoliaTheme.colors
    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 52.dp)
                // Dimmed while the action can neither start nor is already sending.
                .alpha(if (state.canStart || state.isSending) 1f else 0.62f)
                .clip(CircleShape)
                .background(colors.accent)
                .clickable(
                    enabled = state.canStart,
                    role = Role.Button,
                    onClick = actions.onStart,
                ),
            horizontalArrangement = Arrangement.spacedBy(RalvoliaSpacing.sm, Alignment.CenterHorizontally),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The spinner appears only while sending, but the label switches to the working text
            // for any busy state, so the two can disagree.
            if (state.isSending) {
                DevicesProgress(color = colors.onAccent)
            }
            Text(
                text = stringResource(
                    if (state.isBusy) R.string.devices_provision_working else R.string.devices_provision_start,
                ),
                color = colors.onAccent,
                style = DevicesTextStyles.body,
            )
        }
        if (state.isBusy) {
            DevicesTextButton(
                text = stringResource(ai.ralvolia.designsystem.R.string.common_cancel),
                onClick = actions.onCancel,
                compact = true,
            )
        }
    }
}

/**
 * Sums up the current phase with a glyph, a title and a message. It then offers cancel while busy,
 * or a dismiss button otherwise.
 */
@Composable
private fun StatusSection(
    state: DeviceProvisioningUiState,
    actions: DeviceProvisioningActions,
) {
    val colors = RalvoliaTheme.colors
    val hasFailed = state.phase == DeviceProvisioningStore.Phase.FAILED
    DevicePanel {
        Row(
            horizontalArrangement = Arrangement.spacedBy(RalvoliaSpacing.md),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            DeviceStatusGlyph(
                tint = when {
                    hasFailed -> colors.accent
                    state.phase == DeviceProvisioningStore.Phase.SUCCEEDED -> colors.success
                    state.isBusy -> colors.accent
                    else -> colors.onSurfaceMuted
                },
                showProgress = state.isBusy,
            )
            DeviceStatusText(
                title = when (state.phase) {
                    DeviceProvisioningStore.Phase.SENDING ->
                        stringResource(R.string.devices_provision_sending_title)
                    DeviceProvisioningStore.Phase.AWAITING_DEVICE_JOIN ->
                        stringResource(R.string.devices_provision_awaiting_title)
                    DeviceProvisioningStore.Phase.RESTORING_NETWORK ->
                        stringResource(R.string.devices_provision_restoring_title)
                    DeviceProvisioningStore.Phase.SUCCEEDED ->
                        stringResource(R.string.devices_provision_success_title)
                    DeviceProvisioningStore.Phase.FAILED ->
                        stringResource(R.string.devices_provision_failed_title)
                    DeviceProvisioningStore.Phase.IDLE -> null
                },
                message = when (state.phase) {
                    DeviceProvisioningStore.Phase.SENDING ->
                        stringResource(R.string.devices_provision_sending_message)
                    DeviceProvisioningStore.Phase.AWAITING_DEVICE_JOIN ->
                        stringResource(R.string.devices_provision_awaiting_message)
                    DeviceProvisioningStore.Phase.RESTORING_NETWORK ->
                        stringResource(R.string.devices_provision_restoring_message)
                    DeviceProvisioningStore.Phase.SUCCEEDED ->
                        stringResource(R.string.devices_provision_success_message)
                    DeviceProvisioningStore.Phase.FAILED ->
                        stringResource(R.string.devices_provision_failed_message)
                    DeviceProvisioningStore.Phase.IDLE -> null
                },
            )
        }
        // A null error leaves the caption as an empty string rather than hiding it.
        AnimatedVisibility(visible = hasFailed) {
            Text(
                text = state.error?.message().orEmpty(),
                color = colors.accent,
                style = DevicesTextStyles.caption,
            )
        }
        if (state.isBusy) {
            DevicesTextButton(
                text = stringResource(ai.ralvolia.designsystem.R.string.common_cancel),
                onClick = actions.onCancel,
            )
        } else {
            // This button is always enabled so the panel can be dismissed from any non-busy phase.
            // Success gets a filled Done button, and every other phase gets Close.
            DevicesInlineButton(
                text = stringResource(
                    if (state.phase == DeviceProvisioningStore.Phase.SUCCEEDED) {
                        ai.ralvolia.designsystem.R.string.common_done
                    } else {
                        ai.ralvolia.designsystem.R.string.common_close
                    },
                ),
                onClick = actions.onDismiss,
                filled = state.phase == DeviceProvisioningStore.Phase.SUCCEEDED,
                enabled = true,
            )
        }
    }
}
