/*
 * Renders the Wi-Fi settings for a device and the sheet for adding a network to it.
 * DeviceWifiSettingsRoute is the entry point. It stops early with an error when the environment
 * has no wifiManaging. Otherwise it builds or reuses the view model, turns the device store's list
 * into a set of account device ids, and draws the page inside the Bluetooth gate. The page
 * composables hold almost no state of their own: they draw a UiState and send taps through action
 * objects whose callbacks wrap model methods. While state.addSheet is non-null a modal sheet is
 * shown, and it cannot be hidden during a join. pickNetworkAndFocus reads model.state after
 * calling the model to decide where keyboard focus goes.
 */
package ai.ralvolia.feature.devices

import ai.ralvolia.appcore.AppEnvironment
import ai.ralvolia.appcore.DeviceWifiAddedList
import ai.ralvolia.appcore.DeviceWifiOwnerUnlock
import ai.ralvolia.appcore.WifiPasswordStore
import ai.ralvolia.ble.WifiManaging
import ai.ralvolia.bleprotocol.BleError
import ai.ralvolia.bleprotocol.BleProtocol
import ai.ralvolia.bleprotocol.DiscoveredDevice
import ai.ralvolia.bleprotocol.SavedWifiProfile
import ai.ralvolia.bleprotocol.WifiNetwork
import ai.ralvolia.designsystem.InlineNotice
import ai.ralvolia.designsystem.NoticeTone
import ai.ralvolia.designsystem.PrimaryButton
import ai.ralvolia.designsystem.QuietPageHeader
import ai.ralvolia.designsystem.RalvoliaColorScheme
import ai.ralvolia.designsystem.RalvoliaIcons
import ai.ralvolia.designsystem.RalvoliaLayout
import ai.ralvolia.designsystem.RalvoliaSpacing
import ai.ralvolia.designsystem.RalvoliaTextStyles
import ai.ralvolia.designsystem.RalvoliaTheme
import ai.ralvolia.feature.devices.R
import ai.ralvolia.network.models.UserDeviceSummary
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.foundation.relocation.bringIntoViewRequester
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material.icons.outlined.Lock
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.SheetValue
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.vector.rememberVectorPainter
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Wi-Fi settings page for a device: header, guidance, lock state, saved and nearby panels,
// and the confirmation dialogs shown over the page.
@Composable
fun DeviceWifiSettingsContent(
    state: DeviceWifiSettingsUiState,
    actions: DeviceWifiSettingsActions,
    modifier: Modifier = Modifier,
) {
    // The theme colours are read once here and used for the canvas background, the muted guide
    // text and the dialog's danger button.
    val colors = RalvoliaTheme.colors
    // The top bar sits in the outer column and outside the scrolling column, so it stays fixed
    // while the header, panels and notice scroll under it.
    Column(modifier = modifier.fillMaxSize().background(colors.canvas)) {
        DevicesTopBar(onBack = actions.onBack)
        Column(
            modifier = Modifier.fillMaxWidth().verticalScroll(rememberScrollState())
                .padding(RalvoliaLayout.pageHorizontalInset),
            verticalArrangement = Arrangement.spacedBy(20.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            QuietPageHeader(
                title = stringResource(R.string.devices_wifi_title),
                subtitle = stringResource(R.string.devices_wifi_subtitle),
            )
            // The guide text depends on state.duringRelease and chooses between two string
            // resources. Top alignment keeps the icon next to the first line when the text wraps.
            DevicesLabel(
                text = stringResource(if (state.duringRelease) R.string.devices_release_wifi_guide else R.string.devices_wifi_wake),
                icon = rememberVectorPainter(Icons.Outlined.Info),
                style = DevicesTextStyles.subheadline,
                color = colors.muted,
                iconSize = 18.dp,
                verticalAlignment = Alignment.Top,
            )
            // errorText is resolved during composition, and a null value removes the line
            // entirely.
            state.errorText?.let { Text(it.resolve(), color = colors.danger, style = RalvoliaTextStyles.caption) }
            // Copying selected to a local lets the null check smart-cast it to a non-null
            // DiscoveredDevice for SelectedDevicePanel below.
            val selected = state.selected
            if (selected != null) {
                // locked is checked before unlockFailure, so when both are set only the locked
                // panel shows. The set-up-again action appears only in the failure panel, and only
                // when state.unlinked is true.
                if (state.locked) {
                    LockPanel(
                        title = stringResource(R.string.devices_wifi_locked_title),
                        message = stringResource(R.string.devices_wifi_locked_message),
                        state = state,
                        actions = actions,
                    )
                } else if (state.unlockFailure != null) {
                    // This branch runs only when locked is false and unlockFailure is non-null.
                    // Its message comes from the failure rather than a fixed string.
                    LockPanel(
                        title = stringResource(R.string.devices_wifi_unlock_failed_title),
                        message = state.unlockFailure.resolve(),
                        state = state,
                        actions = actions,
                        offersSetup = state.unlinked,
                    )
                }
                // The saved list and the device row still render beneath any lock panel.
                // SavedPanel switches its own actions off through busy and isBlocked.
                SavedPanel(state, actions)
                SelectedDevicePanel(selected, state, actions)
            } else {
                // With no device selected, the page shows only the nearby-device panel in place of
                // the saved and selected panels.
                DevicePanel { NearbyPanelContent(state, colors, actions, this) }
            }
            // The info notice is the last item in the scrolling column, so it shows in every
            // branch above.
            InlineNotice(stringResource(R.string.devices_wifi_password), NoticeTone.Info)
        }
    }
    // Both dialogs are emitted outside the page column, so they float over the page. Each closes
    // only through its actions callbacks.
    if (state.showFull) {
        AlertDialog(
            onDismissRequest = actions.onDismissFull,
            confirmButton = { TextButton(onClick = actions.onDismissFull) { Text(stringResource(ai.ralvolia.designsystem.R.string.common_ok)) } },
            title = { Text(stringResource(R.string.devices_wifi_full_title)) },
            text = { Text(stringResource(R.string.devices_wifi_full_message)) },
        )
    }
    // The confirm button calls onConfirmDelete with no argument, so the profile to delete is
    // whatever deleteCandidate the model holds. Only its ssid is shown in the message.
    state.deleteCandidate?.let { profile ->
        AlertDialog(
            onDismissRequest = actions.onDismissDelete,
            confirmButton = { TextButton(onClick = actions.onConfirmDelete) { Text(stringResource(R.string.devices_wifi_delete), color = colors.danger) } },
            dismissButton = { TextButton(onClick = actions.onDismissDelete) { Text(stringResource(ai.ralvolia.designsystem.R.string.common_cancel)) } },
            title = { Text(stringResource(R.string.devices_wifi_delete_title)) },
            text = { Text(stringResource(R.string.devices_wifi_delete_message, profile.ssid)) },
        )
    }
}

// Content of the nearby-device panel: scan progress, the devices found so far and a rescan button.
@Composable
private fun NearbyPanelContent(
    state: DeviceWifiSettingsUiState,
    scheme: RalvoliaColorScheme,
    actions: DeviceWifiSettingsActions,
    devicePanel: ColumnScope,
) {
    // The heading is always shown, even when no search is running and no devices have been found.
    PanelHeading(stringResource(R.string.devices_wifi_nearby))
    // The progress row and the no-device hint appear only while searching. For example, with
    // searching true and emptyRounds 2, both lines show. With searching false, neither shows,
    // whatever emptyRounds is.
    if (state.searching) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(RalvoliaSpacing.sm),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            DevicesProgress()
            Text(
                stringResource(R.string.devices_wifi_searching),
                style = DevicesTextStyles.body,
                color = scheme.ink,
            )
        }
        if (state.emptyRounds > 0) {
            Text(
                stringResource(R.string.devices_wifi_no_device),
                style = RalvoliaTextStyles.caption,
                color = scheme.muted,
            )
        }
    }
    // Devices found so far are listed even while a search is still running, below the progress
    // row.
    if (state.nearby.isNotEmpty()) {
        Column {
            state.nearby.forEach { device ->
                DevicesRowButton(onClick = remember(actions, device) { { actions.onSelectDevice(device) } }) {
                    Icon(
                        painterResource(R.drawable.devices_ic_drive),
                        null,
                        modifier = Modifier.size(20.dp),
                        tint = scheme.ink,
                    )
                    Column(
                        modifier = Modifier.weight(1f),
                        verticalArrangement = Arrangement.spacedBy(2.dp),
                    ) {
                        // The title goes through wifiDeviceTitle, so a name that carries a device
                        // code shows the formatted code, not the raw name.
                        Text(wifiDeviceTitle(device), style = DevicesTextStyles.body, color = scheme.ink)
                        // The "yours" caption depends on accountDeviceIds, which WifiSettingsBody
                        // replaces with the set built from the device store.
                        if (device.id in state.accountDeviceIds) {
                            Text(
                                stringResource(R.string.devices_wifi_yours),
                                style = RalvoliaTextStyles.caption,
                                color = scheme.muted,
                            )
                        }
                    }
                    // RSSI is printed as it is, with a unit suffix. A reading of -62 becomes "-62
                    // dBm".
                    Text(
                        "${device.rssi} dBm",
                        style = RalvoliaTextStyles.caption,
                        color = scheme.muted,
                    )
                    Icon(
                        painterResource(RalvoliaIcons.actionChevronRight),
                        null,
                        modifier = Modifier.size(12.dp),
                        tint = scheme.ink,
                    )
                }
            }
        }
    }
    // Rescan is disabled only by busy, so it stays available while a search is running.
    DevicesTextButton(
        stringResource(R.string.devices_wifi_scan_again),
        actions.onScanAgain,
        icon = painterResource(R.drawable.devices_ic_refresh),
        enabled = !state.busy,
    )
}

/**
 * Lock notice with a title, a message and retry. Without offersSetup, retry is the only button and
 * shows busy as its loading state. With offersSetup, set-up-again becomes the primary button and
 * retry becomes a full-width text button that is disabled while busy.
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
            icon = rememberVectorPainter(Icons.Outlined.Lock),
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
            // Tapping here calls onSetUpAgain, which WifiSettingsBody wires to release the device
            // through the model before it navigates.
            PrimaryButton(
                text = stringResource(R.string.devices_bind_new_title),
                onClick = actions.onSetUpAgain,
                icon = painterResource(R.drawable.devices_ic_wifi),
            )
            DevicesTextButton(
                text = stringResource(ai.ralvolia.designsystem.R.string.common_retry),
                onClick = actions.onRetry,
                enabled = !state.busy,
                fillWidth = true,
            )
        } else {
            // busy goes to isLoading here, not to enabled as in the setup branch's retry button.
            PrimaryButton(
                text = stringResource(ai.ralvolia.designsystem.R.string.common_retry),
                onClick = actions.onRetry,
                isLoading = state.busy,
            )
        }
    }
}

/**
 * Lists the networks stored on the selected device and offers an add button. Row menus and the add
 * button switch off while busy or blocked.
 */
@Suppress("LongParameterList", "LongMethod", "CyclomaticComplexMethod")
@Composable
private fun SavedPanel(
    state: DeviceWifiSettingsUiState,
    actions: DeviceWifiSettingsActions,
) {
    val palette = RalvoliaTheme.colors
    DevicePanel {
        Row(verticalAlignment = Alignment.CenterVertically) {
            PanelHeading(
                text = stringResource(R.string.devices_wifi_saved),
                modifier = Modifier.weight(1f),
            )
            // A small spinner next to the heading marks busy. The weighted heading pushes it to
            // the end of the row.
            if (state.busy) DevicesProgress()
        }
        // The verifying caption depends only on state.verifying and can show alongside the spinner
        // and the list.
        if (state.verifying) {
            Text(
                text = stringResource(R.string.devices_wifi_unlock_verifying),
                style = RalvoliaTextStyles.caption,
                color = palette.muted,
            )
        }
        // The empty message waits for loaded, so an empty list before the first read shows nothing
        // rather than "no saved networks".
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
                // A row counts as current when its id equals saved.currentId. Its menu is enabled
                // only if the page is not busy or blocked and the id is not
                // DeviceWifiAddedList.UNREAD_ID. A profile with that id is listed but cannot be
                // acted on.
                state.saved.profiles.forEach { profile ->
                    SavedNetworkRow(
                        profile = profile,
                        isCurrent = state.saved.currentId == profile.id,
                        enabled = !state.busy && !state.isBlocked && profile.id != DeviceWifiAddedList.UNREAD_ID,
                        actions = actions,
                    )
                }
            }
        }
        // Add is gated by the same busy and isBlocked flags as the row menus. A full device list
        // is reported through showFull instead.
        PrimaryButton(
            text = stringResource(R.string.devices_wifi_add),
            onClick = actions.onAddWifi,
            icon = rememberVectorPainter(Icons.Filled.Add),
            enabled = !state.busy && !state.isBlocked,
        )
    }
}

/**
 * One network stored on the device: Wi-Fi icon, SSID with its connection/auto-connect status,
 * and an overflow menu offering Connect (when not the current network), toggling auto-connect,
 * and Delete. The menu button is disabled and dimmed when [enabled] is false.
 */
@Composable
private fun SavedNetworkRow(
    profile: SavedWifiProfile,
    isCurrent: Boolean,
    enabled: Boolean,
    actions: DeviceWifiSettingsActions,
) {
    val colors = RalvoliaTheme.colors
    // The expanded flag lives per row; each menu action collapses it before acting.
    val menuState = remember { mutableStateOf(false) }

    // The minimum height keeps each row at least one touch target tall, even with a short SSID and
    // caption.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = RalvoliaLayout.minimumTouchTarget),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Only the current network gets the online tint. Every other saved network uses the muted
        // colour.
        Icon(
            painter = painterResource(R.drawable.devices_ic_wifi),
            contentDescription = null,
            modifier = Modifier.size(20.dp),
            tint = if (isCurrent) colors.online else colors.muted,
        )
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(2.dp),
        ) {
            Text(
                text = profile.ssid,
                color = colors.ink,
                style = DevicesTextStyles.body,
            )
            // Two flags choose one of four captions. A current network with auto-connect uses the
            // connected-auto string. A non-current one without auto-connect uses the saved-manual
            // string.
            Text(
                text = stringResource(
                    if (isCurrent) {
                        if (profile.autoConnect) R.string.devices_wifi_connected_auto
                        else R.string.devices_wifi_connected
                    } else {
                        if (profile.autoConnect) R.string.devices_wifi_saved_auto
                        else R.string.devices_wifi_saved_manual
                    },
                ),
                color = colors.muted,
                style = RalvoliaTextStyles.caption,
            )
        }
        // The box wraps both the button and the menu, so DropdownMenu anchors under this button
        // and not at the row.
        Box {
            // The label includes the SSID, so accessibility services can tell one row's menu
            // button from another's.
            val moreActionsLabel = stringResource(R.string.devices_more_actions, profile.ssid)
            // The clickable is on a box the size of a touch target, not an IconButton. When
            // enabled is false, clicks are ignored and alpha drops to DisabledAlpha.
            Box(
                modifier = Modifier
                    .size(RalvoliaLayout.minimumTouchTarget)
                    .clickable(enabled = enabled, role = Role.Button) {
                        menuState.value = true
                    }
                    .semantics { contentDescription = moreActionsLabel }
                    .alpha(if (enabled) 1f else DisabledAlpha),
                contentAlignment = Alignment.Center,
            ) {
                Icon(
                    painter = painterResource(R.drawable.devices_ic_ellipsis_circle),
                    contentDescription = null,
                    modifier = Modifier.size(24.dp),
                    tint = colors.accent,
                )
            }
            // The menu shows while menuState is true. Tapping outside calls onDismissRequest,
            // which resets it.
            DropdownMenu(
                expanded = menuState.value,
                onDismissRequest = { menuState.value = false },
            ) {
                // Connect is left out for the network the device is already on, so that menu has
                // two entries instead of three.
                if (!isCurrent) {
                    DropdownMenuItem(
                        text = { Text(stringResource(R.string.devices_wifi_connect)) },
                        onClick = { menuState.value = false; actions.onConnect(profile) },
                    )
                }
                // The toggle sends the inverted flag. A profile with autoConnect true calls
                // onSetAutoConnect(profile, false), and its label is the turn-off string.
                DropdownMenuItem(
                    text = {
                        Text(
                            text = stringResource(
                                if (profile.autoConnect) R.string.devices_wifi_auto_off
                                else R.string.devices_wifi_auto_on,
                            ),
                        )
                    },
                    onClick = { menuState.value = false; actions.onSetAutoConnect(profile, !profile.autoConnect) },
                )
                // Delete only records the candidate through onRequestDelete. The profile is
                // removed after the confirmation dialog in DeviceWifiSettingsContent calls
                // onConfirmDelete.
                DropdownMenuItem(
                    text = {
                        Text(
                            text = stringResource(R.string.devices_wifi_delete),
                            color = colors.danger,
                        )
                    },
                    onClick = { menuState.value = false; actions.onRequestDelete(profile) },
                )
            }
        }
    }
}

/**
 * Shows the chosen device's title with a button to go back to choosing another device. That button
 * is disabled while busy.
 */
@Composable
private fun SelectedDevicePanel(
    device: DiscoveredDevice,
    state: DeviceWifiSettingsUiState,
    actions: DeviceWifiSettingsActions,
) {
    val colors = RalvoliaTheme.colors
    DevicePanel {
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(
                painter = painterResource(R.drawable.devices_ic_drive),
                contentDescription = null,
                modifier = Modifier.size(18.dp),
                tint = colors.ink,
            )
            Text(wifiDeviceTitle(device), Modifier.weight(1f), colors.ink, style = DevicesTextStyles.subheadline)
            DevicesTextButton(
                text = stringResource(R.string.devices_wifi_other_device),
                onClick = actions.onOtherDevice,
                enabled = !state.busy,
                style = DevicesTextStyles.subheadline,
            )
        }
    }
}

// Shows the device's short code when its name carries one, otherwise the raw name.
@Composable
fun wifiDeviceTitle(device: DiscoveredDevice): String {
    // deviceCode returns null when the name holds no code, and then the name is shown as it is.
    // This runs on each recomposition of the nearby rows and the selected panel.
    val code = BleProtocol.deviceCode(device.name)
    return if (code == null) {
        device.name
    } else {
        // The parsed code is put into a string resource, so the text around it comes from the
        // resources.
        stringResource(R.string.devices_wifi_code, code)
    }
}

/**
 * Body of the add-network sheet: cancel, a network list, SSID and password fields, progress and
 * join. The route passes in the focus and bring-into-view requesters, so the same instances reach
 * pickNetworkAndFocus. The remembered defaults apply only when nothing is passed. Every input is
 * disabled while joining.
 */
@Composable
internal fun AddDeviceWifiSheetContent(
    state: AddDeviceWifiUiState,
    actions: AddDeviceWifiActions,
    modifier: Modifier = Modifier,
    passwordFocus: FocusRequester = remember { FocusRequester() },
    credentials: BringIntoViewRequester = remember { BringIntoViewRequester() },
) {
    val colors = RalvoliaTheme.colors

    Column(modifier = modifier.fillMaxWidth().background(colors.canvas)) {
        // Cancel is disabled while joining, matching the route's sheet state, which also refuses
        // to hide during a join.
        Row(modifier = Modifier.fillMaxWidth().padding(horizontal = RalvoliaSpacing.sm)) {
            DevicesTextButton(
                text = stringResource(ai.ralvolia.designsystem.R.string.common_cancel),
                onClick = actions.onCancel,
                modifier = Modifier.padding(horizontal = RalvoliaSpacing.sm),
                enabled = !state.joining,
            )
        }
        Column(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .verticalScroll(rememberScrollState())
                    .padding(RalvoliaLayout.pageHorizontalInset),
            verticalArrangement = Arrangement.spacedBy(20.dp),
        ) {
            QuietPageHeader(
                title = stringResource(R.string.devices_wifi_add),
                subtitle = stringResource(R.string.devices_wifi_add_subtitle),
            )
            // The network list is a separate panel above the credentials. Tapping a network fills
            // the SSID through onPickNetwork, not by editing the field.
            DevicePanel {
                addDeviceWifiPanelContent(state, actions, colors)
            }
            // Credentials panel is scrolled into view when the keyboard opens.
            DevicePanel(modifier = Modifier.bringIntoViewRequester(credentials)) {
                // The SSID can also be typed by hand. Autocorrect is off so names are not altered.
                // ImeAction.Next has no custom action here, so the keyboard's default next-focus
                // handling applies.
                DevicesTextField(
                    value = state.ssid,
                    onValueChange = actions.onSsidChange,
                    placeholder = stringResource(R.string.devices_provision_ssid),
                    enabled = !state.joining,
                    keyboardOptions =
                        KeyboardOptions(
                            autoCorrectEnabled = false,
                            imeAction = ImeAction.Next,
                        ),
                )
                // The Done key checks canJoin and joining itself, because the keyboard action does
                // not go through the join button's enabled and loading states.
                DevicesPasswordField(
                    value = state.password,
                    onValueChange = actions.onPasswordChange,
                    isVisible = state.isPasswordVisible,
                    onToggleVisible = actions.onTogglePasswordVisible,
                    enabled = !state.joining,
                    focusRequester = passwordFocus,
                    keyboardActions =
                        KeyboardActions(
                            onDone = {
                                if (state.canJoin && !state.joining) actions.onJoin()
                            },
                        ),
                )
            }
            // Errors for the sheet come from its own state, not from the settings page's
            // errorText.
            state.errorText?.let {
                Text(
                    text = it.resolve(),
                    style = RalvoliaTextStyles.caption,
                    color = colors.danger,
                )
            }
            // The progress panel appears only when progress is non-null. The spinner shows only
            // while joining, so Joined shows its text without a spinner. The when covers all three
            // AddWifiProgress variants.
            state.progress?.let { progress ->
                DevicePanel {
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(RalvoliaSpacing.sm),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        if (state.joining) DevicesProgress()
                        Text(
                            text =
                                when (progress) {
                                    // Verifying is compared as a single value, while Joining and
                                    // Joined are type checks because each carries the ssid shown
                                    // in its message.
                                    AddWifiProgress.Verifying -> stringResource(R.string.devices_wifi_unlock_verifying)
                                    is AddWifiProgress.Joining -> stringResource(R.string.devices_wifi_joining, progress.ssid)
                                    is AddWifiProgress.Joined -> stringResource(R.string.devices_wifi_joined, progress.ssid)
                                },
                            style = DevicesTextStyles.body,
                            color = colors.ink,
                        )
                    }
                }
            }
            // Join is enabled by canJoin and shows joining as loading. The Done path above also
            // checks joining.
            PrimaryButton(
                text = stringResource(R.string.devices_wifi_join),
                onClick = actions.onJoin,
                isLoading = state.joining,
                enabled = state.canJoin,
            )
        }
    }
}

// Body of the Wi-Fi panel in the add-device sheet: heading, scanning indicator,
// network list and the rescan button.
@Composable
private fun addDeviceWifiPanelContent(
    state: AddDeviceWifiUiState,
    actions: AddDeviceWifiActions,
    scheme: RalvoliaColorScheme,
) {
    // The heading is always shown, even before any scan has returned networks.
    PanelHeading(stringResource(R.string.devices_wifi_networks))
    // The scanning row is independent of the list, so earlier results stay visible while a new
    // scan runs.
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

    if (state.networks.isNotEmpty()) {
        Column {
            state.networks.forEach { network ->
                val selected = network.ssid == state.ssid
                // Rows stay enabled during a scan but not during a join, so a pick cannot change
                // the SSID while joining.
                DevicesRowButton(
                    onClick = { actions.onPickNetwork(network) },
                    enabled = !state.joining,
                ) {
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
                    // The lock icon appears for every network whose isOpen is false. Open networks
                    // show nothing in that spot.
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

    // Rescan is blocked both while a scan is running and while a join is in progress.
    DevicesTextButton(
        text = stringResource(R.string.devices_wifi_scan_again),
        icon = painterResource(R.drawable.devices_ic_refresh),
        enabled = !state.scanning && !state.joining,
        onClick = actions.onScanAgain,
    )
}

/**
 * Entry point for the Wi-Fi settings route. It wires the environment, the view model and the
 * device store into the page and hosts the add-network sheet. duringRelease reaches the model only
 * when the model is first created.
 */
@Composable
fun DeviceWifiSettingsRoute(
    environment: AppEnvironment,
    duringRelease: Boolean,
    onBack: () -> Unit,
    onSetUpAgain: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The same background and safe-drawing inset modifier is shared by the no-Wi-Fi fallback, the
    // gate and the page body.
    val bg = modifier.background(RalvoliaTheme.colors.canvas).windowInsetsPadding(WindowInsets.safeDrawing)
    val wifiManaging = environment.wifiManaging
    // With no wifiManaging, only a top bar and the Bluetooth-unavailable error are shown. The
    // early return skips building the model and the sheet.
    if (wifiManaging == null) { /* No Wi-Fi support: show the Bluetooth-unavailable error */ Column(bg.fillMaxSize(), verticalArrangement = Arrangement.Top) { DevicesTopBar(onBack); Text(text = environment.errorText.of(BleError.BluetoothUnavailable()), modifier = Modifier.padding(RalvoliaLayout.pageHorizontalInset), color = RalvoliaTheme.colors.danger, style = DevicesTextStyles.body) }; return }
    val context = LocalContext.current
    val model: DeviceWifiSettingsModel = rememberDeviceWifiSettingsModel(wifiManaging, environment, duringRelease)
    // collectAsStateWithLifecycle stops collecting the store's device list while the lifecycle is
    // below STARTED and resumes afterwards.
    val devices by environment.deviceStore.devices.collectAsStateWithLifecycle()
    val state = model.state
    // Store devices with a null deviceUid are dropped by mapNotNull. accountDevices receives the
    // nearby list and the remaining uids, and the ids it returns become the set. The set is
    // rebuilt on every recomposition.
    val accountDeviceIds = DeviceWifiOwnerUnlock.accountDevices(state.nearby, devices.mapNotNull { it.deviceUid }).map { it.id }.toSet()
    // The page body is drawn only through the Bluetooth gate, with the plain top bar passed in as
    // the gate's header.
    DevicesBluetoothGate(bg, { DeviceWifiSettingsTopBar(onBack) }) { WifiSettingsBody(model, state, accountDeviceIds, onBack, onSetUpAgain, bg) }

    // The sheet is composed while addSheet is non-null. When the model clears it, the sheet leaves
    // the composition.
    val addSheet = state.addSheet
    if (addSheet != null) {
        // rememberUpdatedState lets the confirmValueChange lambda, captured once by the sheet
        // state, read the latest joining flag. The anchors are only Hidden and Expanded, so the
        // sheet has no partly expanded stop.
        val isJoining by rememberUpdatedState(addSheet.joining)
        // The sheet cannot change state while a join is in progress.
        val sheetState = rememberBottomSheetState(SheetValue.Hidden, setOf(SheetValue.Hidden, SheetValue.Expanded)) { !isJoining }
        // This scope belongs to the route's composition. pickNetworkAndFocus launches
        // bringIntoView on it, so that call is cancelled if the route leaves the composition.
        val sheetScope = rememberCoroutineScope()
        val focus = LocalFocusManager.current
        // Both requesters are remembered at the route, outside the sheet content, so the password
        // field and pickNetworkAndFocus share the same instances.
        val passwordFocus = remember { FocusRequester() }
        val passwordFormIntoView = remember { BringIntoViewRequester() }
        // Dismissing the sheet calls model.cancelSheet. While joining, the sheet state refuses the
        // hide, so the sheet stays put.
        ModalBottomSheet(onDismissRequest = model::cancelSheet, sheetState = sheetState, containerColor = RalvoliaTheme.colors.canvas) { SheetContent(addSheet, model, sheetScope, passwordFormIntoView, focus, passwordFocus) }
    }
}

// Builds the Wi-Fi settings view model; the owner unlock is only available when the
// environment provides Wi-Fi owner unlocking.
@Composable
private fun rememberDeviceWifiSettingsModel(
    managing: WifiManaging,
    environment: AppEnvironment,
    duringRelease: Boolean,
): DeviceWifiSettingsModel {
    // The context is read here because the viewModel initializer is not composable and cannot read
    // LocalContext. The application context lets the password store avoid holding the activity.
    val context = LocalContext.current
    // The initializer runs only when no model exists for the current ViewModelStoreOwner. Later
    // calls get that model back, so changed managing or duringRelease values are not picked up.
    return viewModel {
        DeviceWifiSettingsModel(
            wifi = managing,
            transport = environment.ble,
            ownerUnlock = environment.wifiOwnerUnlocking?.let {
                // ownerUnlock is null when the environment has no wifiOwnerUnlocking. Otherwise it
                // is built from the API client and that value.
                DeviceWifiOwnerUnlock(environment.api, it)
            },
            deviceStore = environment.deviceStore,
            savedWifi = WifiPasswordStore.create(context.applicationContext),
            duringRelease = duringRelease,
            errorText = environment.errorText,
        )
    }
}

/**
 * Passes onBack straight to DevicesTopBar, giving the gate its header.
 */
@Composable
private fun DeviceWifiSettingsTopBar(onBack: () -> Unit) {
    DevicesTopBar(onBack)
}

/**
 * Connects the model to the stateless page. It starts the on-appear work once per entry into the
 * composition and turns each page action into a model callback.
 */
@Composable
private fun WifiSettingsBody(
    model: DeviceWifiSettingsModel,
    state: DeviceWifiSettingsUiState,
    accountDeviceIds: Set<String>,
    onBack: () -> Unit,
    onSetUpAgain: () -> Unit,
    modifier: Modifier,
) {
    // With a constant Unit key, the effect is not restarted by recompositions. It runs again only
    // if WifiSettingsBody leaves and re-enters the composition.
    LaunchedEffect(Unit) {
        runDeviceWifiSettingsOnAppear(model)
    }
    // The accountDeviceIds argument replaces whatever set of account device ids the state holds.
    // onSetUpAgain runs as soon as releaseForSetup returns, whatever its result.
    DeviceWifiSettingsContent(
        state = state.copy(accountDeviceIds = accountDeviceIds),
        actions = DeviceWifiSettingsActions(
            onBack = onBack,
            onSelectDevice = SelectDeviceCallback(model),
            onScanAgain = SearchCallback(model),
            onOtherDevice = ChooseOtherDeviceCallback(model),
            onRetry = LoadCallback(model),
            onSetUpAgain = {
                model.releaseForSetup()
                onSetUpAgain()
            },
            onConnect = ConnectCallback(model),
            onSetAutoConnect = SetAutoConnectCallback(model),
            onRequestDelete = RequestDeleteCallback(model),
            onConfirmDelete = ConfirmDeleteCallback(model),
            onDismissDelete = DismissDeleteCallback(model),
            onAddWifi = AddTappedCallback(model),
            onDismissFull = DismissFullCallback(model),
        ),
        modifier = modifier,
    )
}

// Content of the add-Wi-Fi modal bottom sheet.
@Composable
private fun ColumnScope.SheetContent(
    state: AddDeviceWifiUiState,
    model: DeviceWifiSettingsModel,
    scope: CoroutineScope,
    credentialsRequester: BringIntoViewRequester,
    focusManager: FocusManager,
    networkPasswordRequester: FocusRequester,
) {
    // Picking a network goes through pickNetworkAndFocus to manage focus and scrolling. Join
    // clears focus, closing the keyboard, before calling model.join. The content is padded by the
    // safe-drawing insets.
    AddDeviceWifiSheetContent(
        state,
        AddDeviceWifiActions(
            onCancel = CancelSheetCallback(model),
            onPickNetwork = { network: WifiNetwork ->
                pickNetworkAndFocus(model, scope, networkPasswordRequester, focusManager, credentialsRequester, network)
            },
            onScanAgain = ScanForSheetCallback(model),
            onPasswordChange = SheetPasswordChangeCallback(model),
            onSsidChange = SheetSsidChangeCallback(model),
            onTogglePasswordVisible = SheetTogglePasswordVisibleCallback(model),
            onJoin = {
                focusManager.clearFocus()
                model.join()
            },
        ),
        Modifier.windowInsetsPadding(WindowInsets.safeDrawing),
        networkPasswordRequester,
        credentialsRequester,
    )
}

// Helpers that pick a Wi-Fi network and focus the password field, and read values from Compose state.

private fun pickNetworkAndFocus(
    model: DeviceWifiSettingsModel,
    scope: CoroutineScope,
    passwordFocus: FocusRequester,
    focusManager: FocusManager,
    contentVisibility: BringIntoViewRequester,
    network: WifiNetwork,
) {
    // The pick is applied first, so the password check below reads model.state after the pick has
    // been handled.
    model.pickNetwork(network)
    // Keep the sheet content in view.
    scope.launch { contentVisibility.bringIntoView() }
    // Open networks have no password to type; otherwise focus the password field unless one is already entered.
    if (!network.isOpen) {
        // A missing sheet or a null password both count as empty. For a secured network with an
        // empty password, the password field gets focus. If some text is already there, focus is
        // cleared, which closes the keyboard.
        val haveExistingPassword = model.state.addSheet?.password.orEmpty().isNotEmpty()
        if (!haveExistingPassword) passwordFocus.requestFocus() else focusManager.clearFocus()
    } else {
        // Open networks clear focus because there is no password to type.
        focusManager.clearFocus()
    }
}

// Read the current value of a state holder.
@Suppress("NOTHING_TO_INLINE")
private inline fun readDevices(state: State<List<UserDeviceSummary>>) =
    state.value

/**
 * Reads State<Boolean>.value where it is called. Being inline, the call becomes a direct property
 * read.
 */
@Suppress("NOTHING_TO_INLINE")
private inline fun readFlag(state: State<Boolean>) = state.value
