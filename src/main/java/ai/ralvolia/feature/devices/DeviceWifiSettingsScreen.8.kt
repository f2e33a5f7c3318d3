package ai.ralvolia.feature.devices

import ai.ralvolia.appcore.AppEnvironment
import ai.ralvolia.appcore.DeviceWifiOwnerUnlock
import ai.ralvolia.bleprotocol.BleError
import ai.ralvolia.designsystem.RalvoliaLayout
import ai.ralvolia.designsystem.RalvoliaTheme
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.SheetValue
import androidx.compose.material3.Text
import androidx.compose.material3.rememberBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel

@Composable
fun DeviceWifiSettingsRoute(
    environment: AppEnvironment,
    duringRelease: Boolean,
    onBack: () -> Unit,
    onSetUpAgain: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Shared by the error column and the gated body, so both get the same canvas and safe-drawing
    // insets.
    val bg = modifier.background(RalvoliaTheme.colors.canvas).windowInsetsPadding(WindowInsets.safeDrawing)
    val wifiManaging = environment.wifiManaging
    // Returning here skips the model entirely when Wi-Fi managing is absent.
    if (wifiManaging == null) { /* No Wi-Fi support: show the Bluetooth-unavailable error */ Column(bg.fillMaxSize(), verticalArrangement = Arrangement.Top) { DevicesTopBar(onBack); Text(text = environment.errorText.of(BleError.BluetoothUnavailable()), modifier = Modifier.padding(RalvoliaLayout.pageHorizontalInset), color = RalvoliaTheme.colors.danger, style = DevicesTextStyles.body) }; return }
    val context = LocalContext.current
    // The factory runs only when no model exists yet for this ViewModel store owner, so later
    // changes to duringRelease reach no existing model.
    val model: DeviceWifiSettingsModel = viewModel { createWifiSettingsModel(wifiManaging, environment, context, duringRelease, this) }
    val devices by environment.deviceStore.devices.collectAsStateWithLifecycle()
    val state = model.state
    // Devices without a uid are dropped before matching, and only ids are kept for the body to
    // check against.
    val subject = DeviceWifiOwnerUnlock.accountDevices(state.nearby, devices.mapNotNull { it.deviceUid }).map { it.id }.toSet()
    DevicesBluetoothGate(bg, { BluetoothTopBarContent(onBack) }) { WifiSettingsBody(model, state, subject, onBack, onSetUpAgain, bg) }

    val addSheet = state.addSheet
    if (addSheet != null) {
        // rememberUpdatedState lets the sheet's confirm-value lambda, built once with the
        // remembered sheet state, read the current joining flag rather than the one from the first
        // composition.
        val isJoining by rememberUpdatedState(addSheet.joining)
        // The sheet cannot change state while a join is in progress.
        val sheetState = rememberBottomSheetState(SheetValue.Hidden, setOf(SheetValue.Hidden, SheetValue.Expanded)) { !isJoining }
        // Coroutines launched from this scope are cancelled once addSheet becomes null and this
        // block leaves composition.
        val sheetScope = rememberCoroutineScope()
        val focus = LocalFocusManager.current
        val passwordFocus = remember { FocusRequester() }
        val passwordFormIntoView = remember { BringIntoViewRequester() }
        ModalBottomSheet(onDismissRequest = model::cancelSheet, sheetState = sheetState, containerColor = RalvoliaTheme.colors.canvas) { SheetContent(addSheet, model, sheetScope, passwordFormIntoView, focus, passwordFocus) }
    }
}
