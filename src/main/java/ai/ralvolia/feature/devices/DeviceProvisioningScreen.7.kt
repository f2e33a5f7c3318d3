package ai.ralvolia.feature.devices

import ai.ralvolia.appcore.DeviceProvisioningStore
import ai.ralvolia.designsystem.RalvoliaLayout
import ai.ralvolia.designsystem.RalvoliaSpacing
import ai.ralvolia.designsystem.RalvoliaTextStyles
import ai.ralvolia.designsystem.RalvoliaTheme
import ai.ralvolia.designsystem.minimumTouchTarget
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.rememberVectorPainter
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

@Composable
private fun SuccessSection(
    state: DeviceProvisioningUiState,
    actions: DeviceProvisioningActions,
) {
    val colors = RalvoliaTheme.colors
    DevicePanel(alignment = Alignment.CenterHorizontally) {
        Column(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .padding(vertical = RalvoliaSpacing.lg),
            verticalArrangement = Arrangement.spacedBy(RalvoliaSpacing.md),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // The icon has no content description because the title next to it already states the
            // result.
            Icon(
                painter = rememberVectorPainter(Icons.Filled.CheckCircle),
                contentDescription = null,
                tint = colors.success,
                modifier = Modifier.size(RalvoliaLayout.playButtonSize),
            )
            Text(
                text = stringResource(
                    if (state.outcome == DeviceProvisioningStore.Outcome.WIFI_ADDED) {
                        R.string.devices_provision_wifi_added
                    } else {
                        R.string.devices_provision_success
                    },
                ),
                style = RalvoliaTextStyles.cardTitle,
                color = colors.contentPrimary,
            )
            // When there is no status detail, the line is left out entirely rather than shown
            // empty.
            state.statusDetail?.let { detail ->
                Text(
                    text = resolve(detail),
                    style = DevicesTextStyles.body,
                    color = colors.contentSecondary,
                    textAlign = androidx.compose.ui.text.style.TextAlign.Center,
                )
            }
            // "Done" button, styled as an accent pill with a button role.
            Box(
                modifier = Modifier.minimumTouchTarget(),
                contentAlignment = Alignment.Center,
            ) {
                // Clip comes before background so the fill is rounded, and clickable comes before
                // padding so the padded area is part of the tap target.
                Text(
                    text = stringResource(R.string.devices_provision_done),
                    modifier = Modifier
                        .clip(RoundedCornerShape(10.dp))
                        .background(colors.accent)
                        .clickable(role = Role.Button, onClick = actions.onDone)
                        .padding(horizontal = 16.dp, vertical = 9.dp),
                    style = DevicesTextStyles.body,
                    fontWeight = FontWeight.SemiBold,
                    color = colors.onAccent,
                )
            }
        }
    }
}

// ---- Status copy -------------------------------------------------------

@Composable
private fun signalText(rssi: Int): String =
    stringResource(
        when {
            // RSSI in dBm is negative, so checks run strongest first: -55 and above is near, -56
            // to -70 is medium, anything weaker is far. For example, -60 is medium and -71 is far.
            rssi >= -55 -> R.string.devices_signal_near
            rssi >= -70 -> R.string.devices_signal_medium
            else -> R.string.devices_signal_far
        },
    )

/** Short title for each [DeviceProvisioningStore.Phase]. */
private fun statusTitle(
    phase: DeviceProvisioningStore.Phase,
    outcome: DeviceProvisioningStore.Outcome?,
): Int = when (phase) {
    // This `when` is an expression over the enum, so adding a Phase fails to compile until it is
    // mapped here.
    DeviceProvisioningStore.Phase.IDLE -> R.string.devices_provision_state_idle
    DeviceProvisioningStore.Phase.SCANNING_DEVICES -> R.string.devices_provision_state_scanning
    DeviceProvisioningStore.Phase.READING_WIFI -> R.string.devices_provision_state_reading_wifi
    DeviceProvisioningStore.Phase.READY -> R.string.devices_provision_state_ready
    DeviceProvisioningStore.Phase.SENDING_CREDENTIALS -> R.string.devices_provision_state_sending
    DeviceProvisioningStore.Phase.WAITING_FOR_DEVICE -> R.string.devices_provision_state_verifying
    // Only WIFI_ADDED gets its own title; any other outcome, including null, falls back to the
    // generic completed title.
    DeviceProvisioningStore.Phase.COMPLETED ->
        if (outcome == DeviceProvisioningStore.Outcome.WIFI_ADDED) {
            R.string.devices_provision_state_wifi_added
        } else {
            R.string.devices_provision_state_completed
        }
    DeviceProvisioningStore.Phase.FAILED -> R.string.devices_provision_state_failed
}
