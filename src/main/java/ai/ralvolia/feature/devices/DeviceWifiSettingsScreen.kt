package ai.ralvolia.feature.devices

import ai.ralvolia.designsystem.InlineNotice
import ai.ralvolia.designsystem.RalvoliaLayout
import ai.ralvolia.designsystem.RalvoliaTextStyles
import ai.ralvolia.designsystem.RalvoliaTheme
import ai.ralvolia.designsystem.NoticeTone
import ai.ralvolia.designsystem.QuietPageHeader
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.rememberVectorPainter
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

// Wi-Fi settings page for a device: header, guidance, lock state, saved and nearby panels,
// and the confirmation dialogs shown over the page.
@Composable
fun DeviceWifiSettingsContent(
    state: DeviceWifiSettingsUiState,
    actions: DeviceWifiSettingsActions,
    modifier: Modifier = Modifier,
) {
    val colors = RalvoliaTheme.colors
    Column(modifier = modifier.fillMaxSize().background(colors.canvas)) {
        DevicesTopBar(onBack = actions.onBack)
        // Only this inner column scrolls, so DevicesTopBar stays fixed above the content.
        Column(
            modifier = Modifier.fillMaxWidth().verticalScroll(rememberScrollState())
                .padding(RalvoliaLayout.pageHorizontalInset),
            verticalArrangement = Arrangement.spacedBy(20.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            // Back is already offered by DevicesTopBar, so the header's own is off.
            QuietPageHeader(
                title = stringResource(R.string.devices_wifi_title),
                subtitle = stringResource(R.string.devices_wifi_subtitle),
                showBack = false,
            )
            DevicesLabel(
                text = stringResource(if (state.duringRelease) R.string.devices_release_wifi_guide else R.string.devices_wifi_wake),
                icon = rememberVectorPainter(Icons.Outlined.Info),
                style = DevicesTextStyles.subheadline,
                color = colors.muted,
                iconSize = 18.dp,
                alignment = Alignment.Top,
            )
            // Errors show above the panels whether or not a device is selected.
            state.errorText?.let { Text(resolve(it), color = colors.danger, style = RalvoliaTextStyles.caption) }
            // Copied to a local so the null check below smart-casts it to non-null for
            // SelectedDevicePanel.
            val selected = state.selected
            if (selected != null) {
                // Locked takes priority over an unlock failure, so at most one LockPanel shows.
                // Only the failure variant is told whether the device is unlinked.
                if (state.locked) {
                    LockPanel(
                        title = stringResource(R.string.devices_wifi_locked_title),
                        message = stringResource(R.string.devices_wifi_locked_message),
                        state = state,
                        actions = actions,
                    )
                } else if (state.unlockFailure != null) {
                    LockPanel(
                        title = stringResource(R.string.devices_wifi_unlock_failed_title),
                        message = resolve(state.unlockFailure),
                        state = state,
                        actions = actions,
                        unlinked = state.unlinked,
                    )
                }
                // The saved and selected panels still render under a lock panel. Only the lock
                // panel changes.
                SavedPanel(state, actions)
                SelectedDevicePanel(selected, state, actions)
            } else {
                // Nearby devices are listed only while no device is selected.
                NearbyPanel(state, actions)
            }
            InlineNotice(stringResource(R.string.devices_wifi_password), NoticeTone.Info)
        }
    }
    // These dialogs are independent. If showFull and deleteCandidate are both set, both appear.
    if (state.showFull) {
        AlertDialog(
            onDismissRequest = actions.onDismissFull,
            confirmButton = { fullDialogContent(actions) },
            title = { Text(stringResource(R.string.devices_wifi_full_title)) },
            text = { Text(stringResource(R.string.devices_wifi_full_message)) },
        )
    }
    // A non-null candidate opens the dialog. Its SSID is shown in the message, and dismissing or
    // cancelling both call onDismissDelete.
    state.deleteCandidate?.let { profile ->
        AlertDialog(
            onDismissRequest = actions.onDismissDelete,
            confirmButton = { TextButton(onClick = actions.onConfirmDelete) { Text(stringResource(R.string.devices_wifi_delete), color = colors.danger) } },
            dismissButton = { TextButton(onClick = actions.onDismissDelete) { DevicesDismissLabel() } },
            title = { Text(stringResource(R.string.devices_wifi_delete_title)) },
            text = { Text(stringResource(R.string.devices_wifi_delete_message, profile.ssid)) },
        )
    }
}
