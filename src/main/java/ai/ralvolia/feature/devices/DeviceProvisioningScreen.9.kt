package ai.ralvolia.feature.devices

import ai.ralvolia.appcore.DeviceProvisioningStore
import ai.ralvolia.appcore.DeviceText
import ai.ralvolia.appcore.WifiPasswordStore
import ai.ralvolia.bleprotocol.DiscoveredDevice
import ai.ralvolia.bleprotocol.WifiNetwork
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.res.stringResource
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlin.time.ComparableTimeMark

private fun readPhase(state: State<DeviceProvisioningStore.Phase>): DeviceProvisioningStore.Phase = state.value
private fun readOutcome(state: State<DeviceProvisioningStore.Outcome>): DeviceProvisioningStore.Outcome = state.value
private fun readDevices(state: State<List<DiscoveredDevice>>): List<DiscoveredDevice> = state.value
private fun readDiscovered(state: State<DiscoveredDevice?>): DiscoveredDevice? = state.value
private fun readNetworks(state: State<List<WifiNetwork>>): List<WifiNetwork> = state.value
private fun readWifiIssue(state: State<DeviceProvisioningStore.WifiScanIssue>): DeviceProvisioningStore.WifiScanIssue = state.value
private fun readDeviceText(state: State<DeviceText?>): DeviceText? = state.value
private fun readDeviceTextAlt(state: State<DeviceText?>): DeviceText? = state.value
private fun readTimeMark(state: State<ComparableTimeMark?>): ComparableTimeMark? = state.value
private fun isOnA(state: State<Boolean>): Boolean = state.value
private fun isOnB(state: State<Boolean>): Boolean = state.value
private fun readCount(state: State<Int?>): Int? = state.value
private fun readSsid(state: MutableState<String>): String = state.value
private fun readPassword(state: MutableState<String>): String = state.value
private fun readSelectedSsid(state: MutableState<String?>): String? = state.value
private fun writeSsid(state: MutableState<String>, value: String) { state.value = value }
private fun writePassword(state: MutableState<String>, value: String) { state.value = value }
private fun writeSelectedSsid(state: MutableState<String?>, value: String?) { state.value = value }
private fun readFlag(state: MutableState<Boolean>): Boolean = state.value
private fun writeFlag(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun readPhaseAlt(state: State<DeviceProvisioningStore.Phase>): DeviceProvisioningStore.Phase = state.value
private fun readFlagAlt(state: MutableState<Boolean>): Boolean = state.value
private fun writeFlagAlt(state: MutableState<Boolean>, value: Boolean) { state.value = value }

// ── Actions ───────────────────────────────────────────────────────────────────

private fun changeSsid(
    store: WifiPasswordStore,
    ssid: MutableState<String>,
    selected: MutableState<String?>,
    networks: State<List<WifiNetwork>>,
    password: MutableState<String>,
    passwordVisible: MutableState<Boolean>,
    next: String,
) {
    ssid.value = next
    // Editing breaks the link to a picked network.
    if (selected.value != next) selected.value = null
    // An open network needs no password; a saved one is prefilled.
    val open = networks.value.any { it.ssid == next && it.isOpen }
    // A typed SSID that is missing from the scan list counts as not open. A network with no saved
    // password gets an empty string rather than null.
    password.value = if (open) "" else store.password(next).orEmpty()
    // Any SSID change masks the password, so a prefilled saved one never starts out visible.
    passwordVisible.value = false
}

private fun submit(
    store: WifiPasswordStore,
    driver: DeviceProvisioningStore,
    password: MutableState<String>,
    ssid: MutableState<String>,
    passwordVisible: MutableState<Boolean>,
) {
    // Keep a local copy. The field is cleared below, and provision must still receive the password
    // that was typed.
    val pass = password.value
    // The argument order is password, then SSID. The password is saved as is, even when it is
    // empty, as it is for an open network.
    store.save(pass, ssid.value)
    // Drop the in-memory copy of the password.
    password.value = ""
    passwordVisible.value = false
    // The SSID field is not cleared, so the name stays in place after submitting.
    driver.provision(ssid.value, pass)
}

private fun resetAll(
    focus: FocusManager,
    store: DeviceProvisioningStore,
    selected: MutableState<String?>,
    ssid: MutableState<String>,
    password: MutableState<String>,
    passwordVisible: MutableState<Boolean>,
) {
    // Clear focus and every picker choice before resetting the store.
    focus.clearFocus()
    selected.value = null
    ssid.value = ""
    password.value = ""
    passwordVisible.value = false
    store.reset()
}

private fun selectWifi(
    scope: CoroutineScope,
    passwordRequester: FocusRequester,
    focus: FocusManager,
    selected: MutableState<String?>,
    store: WifiPasswordStore,
    ssid: MutableState<String>,
    networks: State<List<WifiNetwork>>,
    password: MutableState<String>,
    passwordVisible: MutableState<Boolean>,
    listState: BringIntoViewRequester,
    network: WifiNetwork,
) {
    // With the pick set first, the mismatch check in changeSsid finds the two equal and leaves the
    // selection in place.
    selected.value = network.ssid
    changeSsid(store, ssid, selected, networks, password, passwordVisible, network.ssid)
    // Bring the password section into view, then focus the field only when
    // a password still has to be typed.
    scope.launch { listState.bringIntoView() }
    // This relies on changeSsid having run first. A saved password it prefilled counts as already
    // typed, so focus is cleared instead of moved to the field.
    if (network.isOpen || password.value.isNotEmpty()) {
        focus.clearFocus()
    } else {
        passwordRequester.requestFocus()
    }
}

private fun onPasswordDone(
    store: WifiPasswordStore,
    state: DeviceProvisioningUiState,
    focus: FocusManager,
    passwordRequester: FocusRequester,
    password: MutableState<String>,
    ssid: MutableState<String>,
    driver: DeviceProvisioningStore,
    passwordVisible: MutableState<Boolean>,
) {
    // Prefill an empty field with the saved password for this network.
    if (password.value.isEmpty()) {
        // A password the user already typed is never replaced by the saved one.
        password.value = store.password(ssid.value).orEmpty()
    }
    // A retry that resends submits right away; otherwise focus the password field.
    if (state.resendsOnRetry && ssid.value.isNotBlank()) {
        // A blank SSID never submits, even on a resending retry. It falls through to focusing the
        // password field instead.
        focus.clearFocus()
        submit(store, driver, password, ssid, passwordVisible)
    } else {
        passwordRequester.requestFocus()
    }
}

private fun dismissDialog(onFacilities: () -> Unit, password: MutableState<String>) {
    // Drop the typed password before leaving.
    password.value = ""
    onFacilities()
}

@Composable
fun topBarContent(onFacilities: () -> Unit) {
    DevicesTopBar(
        onFacilities,
        title = stringResource(R.string.devices_provision_title),
    )
}

@Composable
fun routeContent(
    started: MutableState<Boolean>,
    driver: DeviceProvisioningStore,
    state: DeviceProvisioningUiState,
    actions: DeviceProvisioningActions,
    modifier: Modifier,
    passwordRequester: FocusRequester,
    bringIntoView: BringIntoViewRequester,
) {
    // Reset the store once, when the route is first shown.
    LaunchedEffect(Unit) {
        // LaunchedEffect(Unit) runs again each time this enters composition. The flag is held by
        // the caller, so it limits the reset to the first run.
        if (!started.value) {
            started.value = true
            driver.reset()
        }
    }
    DeviceProvisioningContent(
        state,
        actions,
        modifier,
        passwordRequester,
        bringIntoView,
    )
}
