package ai.ralvolia.feature.devices

import ai.ralvolia.appcore.DeviceProvisioningStore
import ai.ralvolia.appcore.WifiPasswordStore
import ai.ralvolia.appcore.provisioning.DeviceProvisioningPhase
import ai.ralvolia.designsystem.RalvoliaTheme
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.tooling.preview.Preview
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import kotlin.math.max
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

@Composable
fun DeviceProvisioningRoute(
  store: DeviceProvisioningStore,
  onBack: () -> Unit,
  onDone: () -> Unit,
  modifier: Modifier = Modifier
) {
  val context = LocalContext.current
  val scope = rememberCoroutineScope()
  val manager = LocalFocusManager.current
  val savedWifi = remember(context) { WifiPasswordStore.create(context) }
  val phase by store.phase.collectAsStateWithLifecycle()
  val outcome by store.outcome.collectAsStateWithLifecycle()
  val devices by store.devices.collectAsStateWithLifecycle()
  val selectedDevice by store.selectedDevice.collectAsStateWithLifecycle()
  val networks by store.networks.collectAsStateWithLifecycle()
  val wifiScanIssue by store.wifiScanIssue.collectAsStateWithLifecycle()
  val statusText by store.statusText.collectAsStateWithLifecycle()
  val statusDetail by store.statusDetail.collectAsStateWithLifecycle()
  val deadline by store.ownerConfirmationDeadline.collectAsStateWithLifecycle()
  val needsAddWifi by store.needsAddWifi.collectAsStateWithLifecycle()
  val ownerDidNotConfirm by store.ownerDidNotConfirm.collectAsStateWithLifecycle()
  // Whole seconds left until the owner confirmation deadline, refreshed four times a second
  val secondsRemaining by produceState<Int?>(null, deadline) {
    // deadline is a delegated property, so it is copied to a local so that the null check
    // smart-casts.
    val mark = deadline
    if (mark == null) {
      value = null
    } else {
      // The loop has no exit of its own. It stops only when produceState cancels it, which happens
      // when deadline changes or the route leaves composition.
      while (true) {
        // A deadline still in the future reports a negative elapsed time, so negating it gives the
        // milliseconds left. Adding 999 rounds up, so 1500 ms left shows 2 and 1 ms left shows 1.
        // Once the deadline passes, max clamps the value to 0.
        val remainingMs = -mark.elapsedNow().inWholeMilliseconds
        value = max(0, ((remainingMs + 999L) / 1000L).toInt())
        delay(250L)
      }
    }
  }
  var ssid = rememberSaveable { mutableStateOf("") }
  // The password is held in plain remember rather than rememberSaveable, so it stays out of saved
  // instance state and is lost when the screen is recreated.
  var password = remember { mutableStateOf("") }
  var isPasswordVisible = remember { mutableStateOf(false) }
  var selectedNetwork = rememberSaveable { mutableStateOf<String?>(null) }
  var isPanelOpen = rememberSaveable { mutableStateOf(false) }
  val ssidFocus = remember { FocusRequester() }
  val passwordIntoView = remember { BringIntoViewRequester() }
  // onDispose reads the phase through this holder so that it sees the latest phase. The effect is
  // keyed only on store, so a plain capture would see the phase from its first run.
  val currentPhase = rememberUpdatedState(phase)
  DisposableEffect(store) {
    onDispose {
      store.cancel()
      // forgetReset is called only when the route is left during one of the resetting phases.
      if (currentPhase.value in DeviceProvisioningPhase.resettingStates) store.forgetReset()
      // The password and its visibility are cleared when the route is disposed, so they are not
      // kept in memory after the screen is left.
      password.value = ""
      isPasswordVisible.value = false
    }
  }
  val uiState = DeviceProvisioningUiState(
    phase = phase,
    outcome = outcome,
    devices = devices,
    selectedDevice = selectedDevice,
    networks = networks,
    wifiScanIssue = wifiScanIssue,
    statusText = statusText,
    statusDetail = statusDetail,
    ownerConfirmSecondsLeft = secondsRemaining,
    changingCredentials = needsAddWifi || ownerDidNotConfirm,
    savedSsid = ssid.value,
    savedPassword = password.value,
    isPasswordVisible = isPasswordVisible.value,
    selectedNetworkSsid = selectedNetwork.value
  )

  fun changeSsid(newSsid: String) {
    // Typing a name that matches no scanned network drops the picked network and loads any
    // password saved for the typed name. While no network is picked, only the name changes and the
    // typed password is kept.
    if (selectedNetwork.value != null && networks.none { it.ssid == newSsid }) {
      selectedNetwork.value = null
      ssid.value = newSsid
      isPasswordVisible.value = false
      password.value = savedWifi.load(newSsid) ?: ""
    } else {
      ssid.value = newSsid
    }
  }

  fun submit() {
    // The password is stored under this SSID before submitting, so picking or typing the same name
    // later refills it.
    savedWifi.save(ssid.value, password.value)
    store.submitCredentials(ssid.value, password.value)
    isPasswordVisible.value = false
  }

  val actions = DeviceProvisioningActions(
    onBack = onBack,
    onSelectDevice = store::select,
    onScan = store::scanDevices,
    onUseNetwork = {
      manager.clearFocus()
      store.applySavedNetwork(ssid.value, password.value)
      selectedNetwork.value = null
      isPasswordVisible.value = false
    },
    onNetworkPicked = { network ->
      scope.launch {
        // These steps run in a coroutine because bringIntoView suspends, and the password field
        // should scroll into view only after its value is set.
        selectedNetwork.value = network.ssid
        ssid.value = network.ssid
        isPasswordVisible.value = false
        password.value = savedWifi.load(network.ssid) ?: ""
        passwordIntoView.bringIntoView()
      }
    },
    onRescan = { manager.clearFocus(); store.rescanWifi() },
    onSsidChanged = ::changeSsid,
    onPasswordChanged = { password.value = it },
    onTogglePasswordVisible = { isPasswordVisible.value = !isPasswordVisible.value },
    onSubmit = {
      manager.clearFocus()
      submit()
    },
    onCancel = { store.cancel(); password.value = "" },
    onRetry = {
      val ready = uiState.phase as? DeviceProvisioningPhase.AwaitingCredentials
      ready?.let {
        manager.clearFocus()
        // Retry resubmits only when there is no credentials error. Otherwise it moves focus to the
        // SSID field so the entry can be corrected first. Retry does nothing outside
        // AwaitingCredentials.
        if (it.credentialsError != null) {
          ssidFocus.requestFocus()
        } else {
          submit()
        }
      }
    },
    onDone = { onDone(); password.value = "" }
  )
  val bgModifier = modifier
    .background(RalvoliaTheme.colors.canvas)
    .windowInsetsPadding(WindowInsets.safeDrawing)
  DevicesBluetoothGate(bgModifier, { onBack() }) { DeviceProvisioningScreen(modifier = bgModifier, state = uiState, actions = actions, ssidFocus = ssidFocus, passwordIntoView = passwordIntoView) }
}

@Preview(name = "Provisioning - scanning", showBackground = true)
@Composable
private fun DeviceProvisioningScanningPreview() {
  PreviewRalvoliaTheme {
    DeviceProvisioningScreen(
      state = DeviceProvisioningUiState(
        phase = ai.ralvolia.appcore.provisioning.DeviceProvisioningPhase.Scanning,
        statusText = "Looking for Ralvolia display"
      ),
      actions = noOpDeviceProvisioningActions
    )
  }
}

@Preview(name = "Provisioning - enter your wifi password", showBackground = true)
@Composable
private fun DeviceProvisioningAwaitingPreview() {
  PreviewRalvoliaTheme {
    DeviceProvisioningScreen(
      state = DeviceProvisioningUiState(
        phase = ai.ralvolia.appcore.provisioning.DeviceProvisioningPhase.AwaitingCredentials(),
        selectedDevice = "DISPLAY_A 100"
      ),
      actions = noOpDeviceProvisioningActions
    )
  }
}

@Preview(name = "Provisioning - wifi incomplete", showBackground = true)
@Composable
private fun DeviceProvisioningIncompletePreview() {
  PreviewRalvoliaTheme {
    DeviceProvisioningScreen(
      state = DeviceProvisioningUiState(
        phase = ai.ralvolia.appcore.provisioning.DeviceProvisioningPhase.Provisioning,
        outcome = "Wi-Fi setup didn't finish. Please try again.",
        wifiScanIssue = "Wi-Fi setup is busy, retrying…",
        statusText = "Couldn’t finish Wi-Fi setup",
        selectedDevice = "DISPLAY_A 100"
      ),
      actions = deviceProvisioningActions(onDoneOrBack = {})
    )
  }
}

@Preview(name = "Provisioning - Wi-Fi pick (phone-style)", showBackground = true)
@Composable
private fun DeviceProvisioningPickerPreview() {
  PreviewRalvoliaTheme {
    DeviceProvisioningScreen(
      state = DeviceProvisioningUiState(
        phase = DeviceProvisioningPhase.AwaitingCredentials(credentialsError = "Network name is required."),
        networks = sampleProvisioningNetworks(),
        savedSsid = "",
        savedPassword = "",
        selectedNetworkSsid = null
      ),
      actions = noOpDeviceProvisioningActions
    )
  }
}

@Preview(name = "Provisioning - connected", showBackground = true)
@Composable
private fun DeviceProvisioningDonePreview() {
  PreviewRalvoliaTheme {
    DeviceProvisioningScreen(
      state = DeviceProvisioningUiState(
        phase = ai.ralvolia.appcore.provisioning.DeviceProvisioningPhase.Finished,
        statusText = "Ralvolia display is on Juniper Wi-Fi",
        selectedDevice = "DISPLAY_A 100"
      ),
      actions = noOpDeviceProvisioningActions
    )
  }
}

@Preview(name = "Provisioning - needs Wi-Fi details", showBackground = true)
@Composable
private fun DeviceProvisioningNeedsCredentialsPreview() {
  PreviewRalvoliaTheme {
    DeviceProvisioningScreen(
      state = DeviceProvisioningUiState(
        phase = ai.ralvolia.appcore.provisioning.DeviceProvisioningPhase.Failed,
        statusText = "We need your Wi-Fi details",
        statusDetail = "We need a quick step we couldn’t do safely in the background. Enter your Wi-Fi details and we’ll carry on."
      ),
      actions = noOpDeviceProvisioningActions
    )
  }
}
