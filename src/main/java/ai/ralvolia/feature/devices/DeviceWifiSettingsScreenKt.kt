package ai.ralvolia.feature.devices

import ai.ralvolia.appcore.AppEnvironment
import ai.ralvolia.appcore.DeviceWifiOwnerUnlock
import ai.ralvolia.appcore.WifiPasswordStore
import ai.ralvolia.ble.WifiManaging
import ai.ralvolia.bleprotocol.WifiNetwork
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.viewmodel.compose.viewModel
import kotlinx.coroutines.CoroutineScope

// Builds the Wi-Fi settings view model; the owner unlock is only available when the
// environment provides Wi-Fi owner unlocking.
@Composable
private fun rememberDeviceWifiSettingsModel(
    managing: WifiManaging,
    environment: AppEnvironment,
    isOwner: Boolean,
): DeviceWifiSettingsModel {
    // The password store gets the application context because the view model can outlive the
    // activity behind this composition.
    val context = LocalContext.current
    // The initializer runs only when no model exists for the current ViewModelStoreOwner. Later
    // calls get that model back, so changed managing or isOwner values are not picked up.
    return viewModel {
        DeviceWifiSettingsModel(
            managing = managing,
            ble = environment.ble,
            unlock = environment.wifiOwnerUnlocking?.let {
                DeviceWifiOwnerUnlock(environment.api, it)
            },
            store = environment.deviceStore,
            passwords = WifiPasswordStore.create(context.applicationContext),
            isOwner = isOwner,
            errorText = environment.errorText,
        )
    }
}

@Composable
private fun DeviceWifiSettingsTopBar(onBack: () -> Unit) {
    DevicesTopBar(onBack)
}

@Composable
private fun DeviceWifiSettingsRouteContent(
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
        model.refresh()
    }
    // The networks argument replaces whatever set the state holds. onReleaseSuccess runs as soon
    // as releaseForSetup returns, whatever its result.
    DeviceWifiSettingsContent(
        state = state.copy(networks = networks),
        actions = DeviceWifiSettingsActions(
            onBack = onBack,
            onDhcpChange = model::onDhcpChange,
            onSubmitStaticIp = model::saveStaticIp,
            onRevertStaticIp = model::revertStaticIpEdit,
            onRetrySync = model::retrySync,
            onReleaseFromNetwork = {
                model.releaseForSetup()
                onReleaseSuccess()
            },
            onForgetNetwork = model::forgetNetwork,
            onStaticIpChange = model::onStaticIpChangeInput,
            onPowerOffChange = model::setPowerOff,
            onDismissError = model::clearSyncError,
            onDismissPowerOffWarning = model::dismissPowerOffWarning,
            onDismissConfirmDialog = model::dismissConfirmDialog,
            onConfirmPowerOff = model::powerOff,
        ),
        modifier = modifier,
    )
}

// Content of the add-Wi-Fi modal bottom sheet.
@Composable
private fun ColumnScope.AddDeviceWifiSheet(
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
            onDismiss = model::dismissAddWifi,
            onNetworkSelected = { network: WifiNetwork ->
                deviceWifiSettingsRouteNetworkSelected(model, scope, networkPasswordRequester, focusManager, wifiListRequester, network)
            },
            onRefresh = model::scanWifiNetworks,
            onPasswordChange = model::onWifiPasswordChange,
            onSsidChange = model::onManualSsidChange,
            onToggleManualEntry = model::toggleManualEntry,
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
