package ai.ralvolia.feature.devices

import ai.ralvolia.appcore.AppEnvironment
import ai.ralvolia.appcore.DeviceWifiOwnerUnlock
import ai.ralvolia.appcore.WifiPasswordStore
import ai.ralvolia.ble.WifiManaging
import ai.ralvolia.bleprotocol.WifiNetwork
import ai.ralvolia.network.models.UserDeviceSummary
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.viewmodel.compose.viewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Builds the Wi-Fi settings view model; the owner unlock is only available when the
// environment provides Wi-Fi owner unlocking.
@Composable
private fun rememberDeviceWifiSettingsModel(
    managing: WifiManaging,
    environment: AppEnvironment,
    duringRelease: Boolean,
): DeviceWifiSettingsModel {
    // The password store gets the application context because the view model can outlive the
    // activity behind this composition.
    val context = LocalContext.current
    // The initializer runs only when no model exists for the current ViewModelStoreOwner. Later
    // calls get that model back, so changed managing or duringRelease values are not picked up.
    return viewModel {
        DeviceWifiSettingsModel(
            wifi = managing,
            transport = environment.ble,
            ownerUnlock = environment.wifiOwnerUnlocking?.let {
                DeviceWifiOwnerUnlock(environment.api, it)
            },
            deviceStore = environment.deviceStore,
            savedWifi = WifiPasswordStore.create(context.applicationContext),
            duringRelease = duringRelease,
            errorText = environment.errorText,
        )
    }
}

@Composable
private fun DeviceWifiSettingsTopBar(onBack: () -> Unit) {
    DevicesTopBar(onBack)
}

@Composable
private fun WifiSettingsBody(
    model: DeviceWifiSettingsModel,
    state: DeviceWifiSettingsUiState,
    networks: Set<String>,
    onBack: () -> Unit,
    onReleaseSuccess: () -> Unit,
    modifier: Modifier,
) {
    // Keyed on Unit, so refresh runs once each time this content enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) {
        runDeviceWifiSettingsOnAppear(model)
    }
    // The networks argument replaces whatever set of account device ids the state holds.
    // onReleaseSuccess runs as soon as releaseForSetup returns, whatever its result.
    DeviceWifiSettingsContent(
        state = state.copy(accountDeviceIds = networks),
        actions = DeviceWifiSettingsActions(
            onBack = onBack,
            onSelectDevice = SelectDeviceCallback(model),
            onScanAgain = SearchCallback(model),
            onOtherDevice = ChooseOtherDeviceCallback(model),
            onRetry = LoadCallback(model),
            onSetUpAgain = {
                model.releaseForSetup()
                onReleaseSuccess()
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
    wifiListRequester: BringIntoViewRequester,
    focusManager: FocusManager,
    networkPasswordRequester: FocusRequester,
) {
    // Join clears focus first, so the password field has lost focus before the model starts
    // joining.
    AddDeviceWifiSheetContent(
        state,
        AddDeviceWifiActions(
            onCancel = CancelSheetCallback(model),
            onPickNetwork = { network: WifiNetwork ->
                pickNetworkAndFocus(model, scope, networkPasswordRequester, focusManager, wifiListRequester, network)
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
        wifiListRequester,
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
    // Called before the password check below, which then reads state after this pick.
    model.pickNetwork(network)
    // Keep the sheet content in view.
    scope.launch { contentVisibility.bringIntoView() }
    // Open networks have no password to type; otherwise focus the password field unless one is already entered.
    if (!network.isOpen) {
        // A missing sheet or null password counts as empty here, so the field gets focus rather
        // than the check failing.
        val haveExistingPassword = model.state.addSheet?.password.orEmpty().isNotEmpty()
        if (!haveExistingPassword) passwordFocus.requestFocus() else focusManager.clearFocus()
    } else {
        focusManager.clearFocus()
    }
}

// Read the current value of a state holder.
@Suppress("NOTHING_TO_INLINE")
private inline fun readDevices(state: State<List<UserDeviceSummary>>) =
    state.value

/**
 * A plain read like readDevices, but for a Boolean state holder.
 */
@Suppress("NOTHING_TO_INLINE")
private inline fun readFlag(state: State<Boolean>) = state.value
