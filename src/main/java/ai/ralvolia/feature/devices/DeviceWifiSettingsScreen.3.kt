package ai.ralvolia.feature.devices

import ai.ralvolia.designsystem.RalvoliaTextStyles
import ai.ralvolia.designsystem.RalvoliaTheme
import ai.ralvolia.designsystem.PrimaryButton
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.outlined.Lock
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.rememberVectorPainter
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource

/**
 * Lists the message and the recovery actions. By default offersSetup is false, which leaves retry
 * as the only action.
 */
@Suppress("LongParameterList", "LongMethod", "CyclomaticComplexMethod")
@Composable
private fun LockPanel(
    title: String,
    message: String,
    state: DeviceWifiSettingsUiState,
    actions: DeviceWifiSettingsActions,
    offersSetup: Boolean = false,
) {
    val palette = RalvoliaTheme.colors
    DevicePanel {
        DevicesLabel(
            text = title,
            leadingIcon = rememberVectorPainter(Icons.Outlined.Lock),
            style = DevicesTextStyles.headline,
            color = palette.ink,
        )
        Text(
            text = message,
            style = DevicesTextStyles.subheadline,
            color = palette.muted,
        )
        // With setup offered, binding again is the main action and retry becomes secondary.
        if (offersSetup) {
            PrimaryButton(
                text = stringResource(R.string.devices_bind_new_title),
                onClick = actions.onSetUpAgain,
                leadingIcon = painterResource(R.drawable.devices_ic_wifi),
            )
            // Here retry shows busy by being disabled. In the single-button layout below, it shows
            // a loading state instead.
            DevicesTextButton(
                text = stringResource(ai.ralvolia.designsystem.R.string.common_retry),
                onClick = actions.onRetry,
                enabled = !state.busy,
                fullWidth = true,
            )
        } else {
            PrimaryButton(
                text = stringResource(ai.ralvolia.designsystem.R.string.common_retry),
                onClick = actions.onRetry,
                loading = state.busy,
            )
        }
    }
}

@Suppress("LongParameterList", "LongMethod", "CyclomaticComplexMethod")
@Composable
private fun SavedPanel(
    state: DeviceWifiSettingsUiState,
    actions: DeviceWifiSettingsActions,
) {
    val palette = RalvoliaTheme.colors
    DevicePanel {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The weight pushes the progress indicator to the row's end without moving the
            // heading.
            PanelHeading(
                text = stringResource(R.string.devices_wifi_saved),
                modifier = Modifier.weight(1f),
            )
            if (state.busy) DevicesProgress()
        }
        // Shown regardless of busy, so the caption and the spinner can appear together.
        if (state.verifying) {
            Text(
                text = stringResource(R.string.devices_wifi_unlock_verifying),
                style = RalvoliaTextStyles.caption,
                color = palette.muted,
            )
        }
        // Requires loaded, so an empty list before the first load shows no "no saved networks"
        // text.
        if (state.loaded && state.saved.profiles.isEmpty()) {
            Text(
                text = stringResource(R.string.devices_wifi_no_saved),
                style = RalvoliaTextStyles.caption,
                color = palette.muted,
            )
        }
        if (state.saved.profiles.isNotEmpty()) {
            Column(
                horizontalAlignment = Alignment.Start,
            ) {
                // A row is disabled while busy or blocked, and always for a profile whose id is
                // 0u. Only the profile whose id equals saved.currentId is marked current.
                state.saved.profiles.forEach { profile ->
                    SavedNetworkRow(
                        profile = profile,
                        isCurrent = state.saved.currentId == profile.id,
                        enabled = !state.busy && !state.isBlocked && profile.id != 0u,
                        actions = actions,
                    )
                }
            }
        }
        // Uses the same busy and blocked checks as the rows, but has no per-profile id condition.
        PrimaryButton(
            text = stringResource(R.string.devices_wifi_add),
            onClick = actions.onAddWifi,
            leadingIcon = rememberVectorPainter(Icons.Filled.Add),
            enabled = !state.busy && !state.isBlocked,
        )
    }
}
