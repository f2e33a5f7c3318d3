/*
 * Renders the device provisioning flow in Compose and connects it to a DeviceProvisioningStore.
 * DeviceProvisioningRoute collects the store's flows and keeps the SSID, password and picker
 * choices in local state. On each recomposition it merges both into one DeviceProvisioningUiState
 * and builds a DeviceProvisioningActions whose callbacks call into the store and the saved Wi-Fi
 * password store. DeviceProvisioningContent holds no state: it picks which sections to show from
 * the state alone and sends each user event through the actions, so the previews can drive it with
 * fixed states. The private top-level helpers work on the same kinds of state holders, passed in
 * explicitly; onPasswordDone among them backs the retry action.
 */
package ai.ralvolia.feature.devices

import ai.ralvolia.appcore.DeviceProvisioningStore
import ai.ralvolia.appcore.DeviceText
import ai.ralvolia.appcore.WifiPasswordStore
import ai.ralvolia.bleprotocol.DiscoveredDevice
import ai.ralvolia.bleprotocol.WifiNetwork
import ai.ralvolia.designsystem.R as DesignSystemR
import ai.ralvolia.designsystem.RalvoliaColorScheme
import ai.ralvolia.designsystem.RalvoliaLayout
import ai.ralvolia.designsystem.RalvoliaSpacing
import ai.ralvolia.designsystem.RalvoliaTextStyles
import ai.ralvolia.designsystem.RalvoliaTheme
import ai.ralvolia.designsystem.minimumTouchTarget
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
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
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material.icons.outlined.Sensors
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusEvent
import androidx.compose.ui.graphics.vector.rememberVectorPainter
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import kotlin.math.max
import kotlin.time.ComparableTimeMark
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Picks one of three layouts from the state. With no selected device it shows the scan list. With
 * a selected device in COMPLETED it shows only the success panel. Otherwise it shows the device,
 * Wi-Fi and start sections. The focus and bring-into-view requesters default to freshly remembered
 * ones, but the route passes its own so that its actions can move focus to the password field and
 * scroll to it.
 */
@Composable
fun DeviceProvisioningContent(
    state: DeviceProvisioningUiState,
    actions: DeviceProvisioningActions,
    modifier: Modifier = Modifier,
    passwordFocus: FocusRequester = remember { FocusRequester() },
    credentials: BringIntoViewRequester = remember { BringIntoViewRequester() },
) {
    val colors = RalvoliaTheme.colors
    Column(
        modifier = modifier.fillMaxSize().background(color = colors.canvas),
    ) {
        DevicesTopBar(
            title = stringResource(id = R.string.devices_provision_title),
            onBack = actions.onBack,
        )
        // Scroll is applied before padding, so the page inset sits inside the scrolling area and
        // scrolls with the content.
        Column(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .verticalScroll(rememberScrollState())
                    .padding(RalvoliaLayout.pageHorizontalInset),
            verticalArrangement = Arrangement.spacedBy(space = 20.dp),
        ) {
            DevicesLabel(
                text = stringResource(id = R.string.devices_provision_instruction),
                icon = rememberVectorPainter(Icons.Outlined.Info),
                style = DevicesTextStyles.subheadline,
                color = colors.muted,
                iconSize = 18.dp,
                verticalAlignment = Alignment.Top,
            )
            if (state.selectedDevice == null) {
                DeviceSection(state = state, actions = actions, scheme = colors)
            } else if (state.phase == DeviceProvisioningStore.Phase.COMPLETED) {
                SuccessSection(state = state, actions = actions)
            } else {
                SelectedDeviceSection(state = state, actions = actions)
                WifiSection(
                    state = state,
                    actions = actions,
                    bringIntoViewRequester = credentials,
                    scheme = colors,
                    passwordFocusRequester = passwordFocus,
                )
                ProvisionAction(state = state, actions = actions)
            }
            // The status panel sits outside the three-way branch above. It can appear under the
            // scan list, the success panel or the Wi-Fi form whenever the store has status text.
            if (state.statusText != null) {
                StatusSection(state = state, actions = actions)
            }
        }
    }
}

/** Devices — the scanned-device list (scanning progress / empty copy / rows) and the rescan button. */
@Composable
fun DeviceSection(state: DeviceProvisioningUiState, actions: DeviceProvisioningActions, scheme: RalvoliaColorScheme) {
    // The when checks SCANNING_DEVICES first, so a scan in progress shows the spinner even if
    // state.devices already holds earlier results. Only after scanning ends does an empty list
    // show the no-devices copy.
    DevicePanel {
        PanelHeading(stringResource(id = R.string.devices_provision_nearby))
        when {
            state.phase == DeviceProvisioningStore.Phase.SCANNING_DEVICES -> Row(
                horizontalArrangement = Arrangement.spacedBy(RalvoliaSpacing.sm),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                DevicesProgress()
                Text(text = stringResource(id = R.string.devices_provision_scanning), color = scheme.ink, style = DevicesTextStyles.body)
            }
            state.devices.isEmpty() -> Column(verticalArrangement = Arrangement.spacedBy(5.dp)) {
                Text(text = stringResource(id = R.string.devices_provision_none_title), color = scheme.ink, fontWeight = FontWeight.SemiBold, style = DevicesTextStyles.callout)
                Text(text = stringResource(id = R.string.devices_provision_none_message), color = scheme.muted, style = DevicesTextStyles.subheadline)
            }
            else -> if (state.devices.isNotEmpty()) {
                Column {
                    // Each row's click lambda is remembered per actions and device pair. A
                    // recomposition that keeps both reuses the same lambda for DevicesRowButton
                    // instead of building a new one.
                    state.devices.forEach { device ->
                        val select = remember(actions, device) { { actions.onSelectDevice(device) } }
                        DevicesRowButton(onClick = select) {
                            DevicesLabel(
                                text = device.name,
                                icon = painterResource(id = R.drawable.devices_ic_drive),
                                color = scheme.ink,
                                modifier = Modifier.weight(1f),
                            )
                            // The trailing column shows a word chosen by signalText rather than
                            // the raw RSSI number.
                            Text(text = signalText(device.rssi), color = scheme.contentSecondary, style = RalvoliaTextStyles.caption)
                        }
                    }
                }
            }
        }
        DevicesTextButton(
            text = stringResource(id = R.string.devices_provision_rescan),
            onClick = actions.onSearchAgain,
            icon = painterResource(id = R.drawable.devices_ic_refresh),
            enabled = !state.isBusy,
        )
    }
}

@Composable
private fun SelectedDeviceSection(
    state: DeviceProvisioningUiState,
    actions: DeviceProvisioningActions,
) {
    val colors = RalvoliaTheme.colors
    DevicePanel {
        PanelHeading(text = stringResource(R.string.devices_provision_device))
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                text = stringResource(R.string.devices_provision_selected),
                style = DevicesTextStyles.body,
                color = colors.ink,
            )
            Spacer(Modifier.weight(1f))
            // Falls back to an em dash when no device is set. Inside this file the function is
            // only reached from the branch that has a selected device.
            Text(
                text = state.selectedDevice?.name ?: "—",
                style = DevicesTextStyles.body,
                color = colors.muted,
            )
        }
        // Changing device is blocked only while isSending is true, not for every busy state.
        DevicesTextButton(
            text = stringResource(R.string.devices_provision_change_device),
            onClick = actions.onChangeDevice,
            icon = painterResource(R.drawable.devices_ic_antenna),
            enabled = !state.isSending,
        )
    }
}

// The Wi-Fi section of the device provisioning screen: the scan status, the list of
// networks to pick from, the refresh button, and the SSID and password fields.
@Composable
fun WifiSection(
    state: DeviceProvisioningUiState,
    actions: DeviceProvisioningActions,
    bringIntoViewRequester: BringIntoViewRequester,
    scheme: RalvoliaColorScheme,
    passwordFocusRequester: FocusRequester,
) {
    DevicePanel {
        PanelHeading(stringResource(R.string.devices_provision_wifi))
        // The spinner appears only during READING_WIFI. Networks from an earlier read still render
        // below it, because the list has its own check.
        if (state.phase == DeviceProvisioningStore.Phase.READING_WIFI) {
            Row(horizontalArrangement = Arrangement.spacedBy(RalvoliaSpacing.sm), verticalAlignment = Alignment.CenterVertically) {
                DevicesProgress()
                Text(stringResource(R.string.devices_wifi_scan_scanning), style = DevicesTextStyles.body, color = scheme.ink)
            }
        }
        // Any issue other than UNSUPPORTED gets the generic failure text, so every other
        // WifiScanIssue value reads as a failed scan.
        state.wifiScanIssue?.let { issue ->
            Text(
                stringResource(
                    if (issue == DeviceProvisioningStore.WifiScanIssue.UNSUPPORTED)
                        R.string.devices_wifi_scan_unsupported
                    else R.string.devices_wifi_scan_failed,
                ),
                style = RalvoliaTextStyles.caption, color = scheme.danger,
            )
        }
        if (state.networks.isNotEmpty()) {
            Column {
                state.networks.forEach { network ->
                    val selected = state.selectedNetwork == network.ssid
                    DevicesRowButton(onClick = { actions.onSelectNetwork(network) }, enabled = !state.isBusy) {
                        Icon(
                            painter = if (selected) rememberVectorPainter(Icons.Filled.CheckCircle) else painterResource(R.drawable.devices_ic_circle),
                            contentDescription = null, tint = if (selected) scheme.accent else scheme.contentSecondary, modifier = Modifier.size(20.dp),
                        )
                        Text(network.ssid, style = DevicesTextStyles.body, color = scheme.contentPrimary, modifier = Modifier.weight(1f))
                        if (!network.isOpen) {
                            Icon(rememberVectorPainter(Icons.Filled.Lock), contentDescription = null, tint = scheme.contentPrimary, modifier = Modifier.size(16.dp))
                        }
                        // Uses the same -70 cut as signalText's medium band: an RSSI of -70 shows
                        // the plain Wi-Fi icon and -71 shows the exclamation variant.
                        Icon(
                            painter = painterResource(if (network.rssi >= -70) R.drawable.devices_ic_wifi else R.drawable.devices_ic_wifi_exclamation),
                            contentDescription = null, tint = scheme.contentPrimary, modifier = Modifier.size(18.dp),
                        )
                    }
                }
            }
        }
        // Refresh is disabled during a Wi-Fi read and while sending. Unlike the rows and fields,
        // it does not check isBusy.
        DevicesTextButton(stringResource(R.string.devices_wifi_scan_refresh), actions.onRescanWifi, icon = painterResource(R.drawable.devices_ic_refresh), enabled = state.phase != DeviceProvisioningStore.Phase.READING_WIFI && !state.isSending)

        // This column carries the bring-into-view requester. When a network is picked in the
        // route, the SSID field, password field and the saved-password note scroll into view
        // together.
        Column(
            modifier = Modifier.bringIntoViewRequester(bringIntoViewRequester),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            DevicesTextField(
                value = state.ssid, onValueChange = actions.onSsidChange, placeholder = stringResource(R.string.devices_provision_ssid),
                enabled = !state.isBusy,
                keyboardOptions = KeyboardOptions(autoCorrectEnabled = false, imeAction = ImeAction.Next),
            )
            // The keyboard Done key re-checks canStart, so pressing it on an incomplete form does
            // nothing, the same as tapping the disabled start pill.
            DevicesPasswordField(
                value = state.password, onValueChange = actions.onPasswordChange,
                isVisible = state.isPasswordVisible,
                onToggleVisible = actions.onTogglePasswordVisible, enabled = !state.isBusy,
                focusRequester = passwordFocusRequester,
                keyboardActions = KeyboardActions(onDone = { if (state.canStart) actions.onStart() }),
            )
            Text(stringResource(R.string.devices_provision_password_saved), style = RalvoliaTextStyles.caption, color = scheme.muted)
        }
    }
}

@Composable
private fun ProvisionAction(
    state: DeviceProvisioningUiState,
    actions: DeviceProvisioningActions,
) {
    val colors = RalvoliaTheme.colors
    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        // Clickability follows canStart alone. While sending, the pill keeps full opacity so the
        // spinner stays readable, but it ignores taps.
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
            // The spinner needs isSending, while the label switches to the working text for any
            // busy state. A busy state that isn't sending therefore shows the text without a
            // spinner.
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
        // Cancel is offered only while busy. In the route, onCancel also clears the typed
        // password.
        if (state.isBusy) {
            DevicesTextButton(
                text = stringResource(ai.ralvolia.designsystem.R.string.common_cancel),
                onClick = actions.onCancel,
            )
        }
    }
}

/**
 * Sums up the current phase in a panel; a failed phase shows as an error.
 */
@Composable
private fun StatusSection(
    state: DeviceProvisioningUiState,
    actions: DeviceProvisioningActions,
) {
    val colors = RalvoliaTheme.colors
    // Error styling depends on FAILED alone. StatusSectionContent receives it as isError and uses
    // it for the icon tint, the detail colour and whether the retry button shows.
    val hasFailed = state.phase == DeviceProvisioningStore.Phase.FAILED
    DevicePanel {
        StatusSectionContent(isError = hasFailed, state = state, actions = actions, scheme = colors)
    }
}

// Status section of the provisioning panel: the heading, the state icon with its busy indicator,
// the status text and detail, the owner confirmation countdown and the retry button.
@Composable
private fun ColumnScope.StatusSectionContent(
    isError: Boolean,
    state: DeviceProvisioningUiState,
    actions: DeviceProvisioningActions,
    scheme: RalvoliaColorScheme,
) {
    PanelHeading(stringResource(R.string.devices_provision_status))
    Row(
        horizontalArrangement = Arrangement.spacedBy(RalvoliaSpacing.sm),
        verticalAlignment = Alignment.Top,
    ) {
        if (state.isBusy) {
            DevicesProgress(modifier = Modifier.padding(top = 2.dp))
        }
        // The icon follows phase rather than isError. Both test FAILED, so a failed phase gets the
        // warning icon in the danger tint, and COMPLETED gets the check in the accent tint.
        Icon(
            painter =
                when (state.phase) {
                    DeviceProvisioningStore.Phase.FAILED -> rememberVectorPainter(Icons.Filled.Warning)
                    DeviceProvisioningStore.Phase.COMPLETED -> rememberVectorPainter(Icons.Filled.CheckCircle)
                    else -> painterResource(R.drawable.devices_ic_antenna)
                },
            contentDescription = null,
            modifier = Modifier.size(20.dp),
            tint = if (isError) scheme.danger else scheme.accent,
        )
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(RalvoliaSpacing.xs),
        ) {
            // The countdown branch needs both a seconds value and WAITING_FOR_DEVICE. A leftover
            // countdown in any other phase falls through to the normal title.
            val countdown = state.ownerConfirmationSecondsLeft
            if (countdown != null && state.phase == DeviceProvisioningStore.Phase.WAITING_FOR_DEVICE) {
                Text(
                    text = stringResource(R.string.devices_provision_state_confirm),
                    style = DevicesTextStyles.body,
                    color = scheme.ink,
                )
                state.statusDetail?.let {
                    Text(
                        text = it.resolve(),
                        style = RalvoliaTextStyles.caption,
                        color = scheme.contentSecondary,
                    )
                }
                // The route has already rounded the seconds up and floored them at 0, so the last
                // value before the deadline is 1 and the value after it is 0.
                Text(
                    text = stringResource(R.string.devices_provision_confirm_countdown, countdown),
                    style = DevicesTextStyles.countdown,
                    color = scheme.accent,
                )
            } else {
                Text(
                    text = stringResource(statusTitle(state.phase, state.outcome)),
                    style = DevicesTextStyles.body,
                    color = scheme.ink,
                )
                state.statusDetail?.let {
                    Text(
                        text = it.resolve(),
                        style = RalvoliaTextStyles.caption,
                        color = if (isError) scheme.danger else scheme.contentSecondary,
                    )
                }
            }
        }
    }
    // Retry needs a selected device as well as FAILED. A failure shown above the device list
    // therefore offers no retry.
    if (isError && state.selectedDevice != null) {
        DevicesTextButton(stringResource(DesignSystemR.string.common_retry), actions.onRetry)
    }
}

@Composable
private fun SuccessSection(
    state: DeviceProvisioningUiState,
    actions: DeviceProvisioningActions,
) {
    val colors = RalvoliaTheme.colors
    DevicePanel(horizontalAlignment = Alignment.CenterHorizontally) {
        Column(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .padding(vertical = RalvoliaSpacing.lg),
            verticalArrangement = Arrangement.spacedBy(RalvoliaSpacing.md),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Icon(
                painter = rememberVectorPainter(Icons.Filled.CheckCircle),
                contentDescription = null,
                tint = colors.success,
                modifier = Modifier.size(RalvoliaLayout.playButtonSize),
            )
            // Only WIFI_ADDED changes the headline; any other outcome, or null, uses the general
            // success text.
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
            state.statusDetail?.let { detail ->
                Text(
                    text = detail.resolve(),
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
                // Clip, background and clickable come before the padding, so the rounded fill and
                // the tap area both cover the padded pill.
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
            // Each band includes its upper bound: -55 reads near, -60 and -70 read medium, and -71
            // reads far.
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
    DeviceProvisioningStore.Phase.IDLE -> R.string.devices_provision_state_idle
    DeviceProvisioningStore.Phase.SCANNING_DEVICES -> R.string.devices_provision_state_scanning
    DeviceProvisioningStore.Phase.READING_WIFI -> R.string.devices_provision_state_reading_wifi
    DeviceProvisioningStore.Phase.READY -> R.string.devices_provision_state_ready
    DeviceProvisioningStore.Phase.SENDING_CREDENTIALS -> R.string.devices_provision_state_sending
    DeviceProvisioningStore.Phase.WAITING_FOR_DEVICE -> R.string.devices_provision_state_verifying
    // COMPLETED is the only phase whose title depends on outcome. It follows the same WIFI_ADDED
    // test as the success panel headline.
    DeviceProvisioningStore.Phase.COMPLETED ->
        if (outcome == DeviceProvisioningStore.Outcome.WIFI_ADDED) {
            R.string.devices_provision_state_wifi_added
        } else {
            R.string.devices_provision_state_completed
        }
    DeviceProvisioningStore.Phase.FAILED -> R.string.devices_provision_state_failed
}

/**
 * Owns the screen's changing inputs and wires them to the store. Store flows arrive through
 * collectAsStateWithLifecycle, so collection pauses while the lifecycle is below STARTED. The SSID
 * and selected network use rememberSaveable and survive configuration changes. The password and
 * its visibility use plain remember, so they are not written to saved instance state.
 */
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
  // The saved-password store is created again only when the Context changes.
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
    val mark = deadline
    if (mark == null) {
      value = null
    } else {
      // The loop never ends by itself. produceState cancels it when deadline changes to a new mark
      // or to null, or when the route leaves composition.
      while (true) {
        // elapsedNow is negative before the deadline, so its negation is the time left. Adding 999
        // before dividing rounds up: 4300 ms shows 5 and 1 ms shows 1. Past the deadline, max
        // clamps results such as -2000 ms (-1001 / 1000 = -1) to 0.
        val remainingMs = -mark.elapsedNow().inWholeMilliseconds
        value = max(0, ((remainingMs + 999L) / 1000L).toInt())
        delay(250L)
      }
    }
  }
  var ssid = rememberSaveable { mutableStateOf("") }
  // Plain remember keeps the password out of saved instance state, so it is empty again after the
  // activity is recreated.
  var password = remember { mutableStateOf("") }
  var isPasswordVisible = remember { mutableStateOf(false) }
  var selectedNetwork = rememberSaveable { mutableStateOf<String?>(null) }
  var isPanelOpen = rememberSaveable { mutableStateOf(false) }
  val passwordFocus = remember { FocusRequester() }
  val passwordIntoView = remember { BringIntoViewRequester() }
  // Keyed on store, so either leaving composition or receiving a different store cancels the old
  // store and wipes the password and its visibility.
  DisposableEffect(store) {
    onDispose {
      store.cancel()
      password.value = ""
      isPasswordVisible.value = false
    }
  }
  // Rebuilt on every recomposition from the collected flows and the local holders. resendsOnRetry
  // is true when either needsAddWifi or ownerDidNotConfirm is set.
  val uiState = DeviceProvisioningUiState(
    phase = phase,
    outcome = outcome,
    devices = devices,
    selectedDevice = selectedDevice,
    networks = networks,
    wifiScanIssue = wifiScanIssue,
    statusText = statusText,
    statusDetail = statusDetail,
    ownerConfirmationSecondsLeft = secondsRemaining,
    resendsOnRetry = needsAddWifi || ownerDidNotConfirm,
    ssid = ssid.value,
    password = password.value,
    isPasswordVisible = isPasswordVisible.value,
    selectedNetwork = selectedNetwork.value
  )

  fun changeSsid(newSsid: String) {
    // Only a typed SSID that matches no scanned network breaks a pick. Example: with Juniper
    // picked, typing Junipe clears the selection and swaps in the saved password for Junipe, or an
    // empty one. Later keystrokes, with nothing selected, only update the SSID.
    if (selectedNetwork.value != null && networks.none { it.ssid == newSsid }) {
      selectedNetwork.value = null
      ssid.value = newSsid
      isPasswordVisible.value = false
      password.value = savedWifi.password(newSsid) ?: ""
    } else {
      ssid.value = newSsid
    }
  }

  fun submit() {
    // The password is saved under the SSID before provisioning is requested. The typed value stays
    // in the field afterwards; only its visibility is reset.
    savedWifi.save(password.value, ssid.value)
    store.provision(ssid.value, password.value)
    isPasswordVisible.value = false
  }

  // onSelectDevice and onSearchAgain go straight to the store; the others also adjust local
  // fields. Changing device clears the picked network but keeps the typed SSID and password.
  // onRetry hands the uiState built in this composition to onPasswordDone, which resends at once
  // when resendsOnRetry is set.
  val actions = DeviceProvisioningActions(
    onBack = onBack,
    onSelectDevice = store::select,
    onSearchAgain = store::scanDevices,
    onChangeDevice = {
      manager.clearFocus()
      store.startNewSetup()
      selectedNetwork.value = null
      isPasswordVisible.value = false
    },
    onSelectNetwork = { network ->
      scope.launch {
        // Runs in a coroutine because bringIntoView suspends. The fields are set first, so the
        // password is already prefilled from the saved store by the time the section scrolls into
        // view.
        selectedNetwork.value = network.ssid
        ssid.value = network.ssid
        isPasswordVisible.value = false
        password.value = savedWifi.password(network.ssid) ?: ""
        passwordIntoView.bringIntoView()
      }
    },
    onRescanWifi = { manager.clearFocus(); store.rescanWifi() },
    onSsidChange = ::changeSsid,
    onPasswordChange = { password.value = it },
    onTogglePasswordVisible = { isPasswordVisible.value = !isPasswordVisible.value },
    onStart = {
      manager.clearFocus()
      submit()
    },
    onCancel = { store.cancel(); password.value = "" },
    onRetry = {
      onPasswordDone(savedWifi, uiState, manager, passwordFocus, password, ssid, store, isPasswordVisible)
    },
    onDone = { onDone(); password.value = "" }
  )
  // The same modifier, with background and safe-drawing insets, goes to both the Bluetooth gate
  // and the content inside it.
  val bgModifier = modifier
    .background(RalvoliaTheme.colors.canvas)
    .windowInsetsPadding(WindowInsets.safeDrawing)
  // Saveable, so the flag survives recreation. It is handed to DeviceProvisioningStartSetup on
  // each launch of the effect below.
  val started = rememberSaveable { mutableStateOf(false) }
  DevicesBluetoothGate(bgModifier, { topBarContent(onBack) }) {
    // Launched inside the gate's content lambda, so it starts only when the gate composes that
    // content, and starts again if store changes.
    LaunchedEffect(store) { DeviceProvisioningStartSetup(store, started).startSetup() }
    DeviceProvisioningContent(modifier = bgModifier, state = uiState, actions = actions, passwordFocus = passwordFocus, credentials = passwordIntoView)
  }
}

/**
 * Scanning with no device: DeviceSection shows the spinner row, and the plain status text makes
 * the status panel appear below it.
 */
@Preview(name = "Provisioning - scanning", showBackground = true)
@Composable
private fun DeviceProvisioningScanningPreview() {
  RalvoliaTheme {
    DeviceProvisioningContent(
      state = DeviceProvisioningUiState(
        phase = DeviceProvisioningStore.Phase.SCANNING_DEVICES,
        statusText = DeviceText.Plain("Looking for Ralvolia display")
      ),
      actions = DeviceProvisioningActions()
    )
  }
}

/**
 * A selected device in READY renders the device, Wi-Fi and start sections. With no statusText, the
 * status panel stays hidden.
 */
@Preview(name = "Provisioning - enter your wifi password", showBackground = true)
@Composable
private fun DeviceProvisioningAwaitingPreview() {
  RalvoliaTheme {
    DeviceProvisioningContent(
      state = DeviceProvisioningUiState(
        phase = DeviceProvisioningStore.Phase.READY,
        selectedDevice = DiscoveredDevice("preview", "DISPLAY_A 100", -50)
      ),
      actions = DeviceProvisioningActions()
    )
  }
}

/**
 * A selected device with the FAILED scan issue shows the generic scan-failed caption in the Wi-Fi
 * section, followed by the status panel.
 */
@Preview(name = "Provisioning - wifi incomplete", showBackground = true)
@Composable
private fun DeviceProvisioningIncompletePreview() {
  RalvoliaTheme {
    DeviceProvisioningContent(
      state = DeviceProvisioningUiState(
        phase = DeviceProvisioningStore.Phase.SENDING_CREDENTIALS,
        statusDetail = DeviceText.Plain("Wi-Fi setup didn't finish. Please try again."),
        wifiScanIssue = DeviceProvisioningStore.WifiScanIssue.FAILED,
        statusText = DeviceText.Plain("Couldn’t finish Wi-Fi setup"),
        selectedDevice = DiscoveredDevice("preview", "DISPLAY_A 100", -50)
      ),
      actions = DeviceProvisioningActions(onBack = {}, onDone = {})
    )
  }
}

@Preview(name = "Provisioning - Wi-Fi pick (phone-style)", showBackground = true)
@Composable
private fun DeviceProvisioningPickerPreview() {
  RalvoliaTheme {
    DeviceProvisioningContent(
      state = DeviceProvisioningUiState(
        phase = DeviceProvisioningStore.Phase.READY,
        networks = listOf(WifiNetwork("Juniper", -48, 0), WifiNetwork("Guest", -71, 1)),
        ssid = "",
        password = "",
        selectedNetwork = null
      ),
      actions = DeviceProvisioningActions()
    )
  }
}

/**
 * COMPLETED with a device takes the success-panel branch, plus the status panel for its text.
 */
@Preview(name = "Provisioning - connected", showBackground = true)
@Composable
private fun DeviceProvisioningDonePreview() {
  RalvoliaTheme {
    DeviceProvisioningContent(
      state = DeviceProvisioningUiState(
        phase = DeviceProvisioningStore.Phase.COMPLETED,
        statusText = DeviceText.Plain("Ralvolia display is on Juniper Wi-Fi"),
        selectedDevice = DiscoveredDevice("preview", "DISPLAY_A 100", -50)
      ),
      actions = DeviceProvisioningActions()
    )
  }
}

/**
 * FAILED without a device shows the scan list plus an error status panel. No retry button appears
 * because selectedDevice is null.
 */
@Preview(name = "Provisioning - needs Wi-Fi details", showBackground = true)
@Composable
private fun DeviceProvisioningNeedsCredentialsPreview() {
  RalvoliaTheme {
    DeviceProvisioningContent(
      state = DeviceProvisioningUiState(
        phase = DeviceProvisioningStore.Phase.FAILED,
        statusText = DeviceText.Plain("We need your Wi-Fi details"),
        statusDetail = DeviceText.Plain("We need a quick step we couldn’t do safely in the background. Enter your Wi-Fi details and we’ll carry on.")
      ),
      actions = DeviceProvisioningActions()
    )
  }
}

/**
 * Each accessor reads or writes the value of one State holder and does nothing else.
 */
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
    // The SSID is written before the checks, so the selection compare and the password lookup both
    // use the new name. For an open scanned network such as Guest the password becomes empty;
    // otherwise it becomes the saved one for that name, or empty.
    ssid.value = next
    // Editing breaks the link to a picked network.
    if (selected.value != next) selected.value = null
    // An open network needs no password; a saved one is prefilled.
    val open = networks.value.any { it.ssid == next && it.isOpen }
    password.value = if (open) "" else store.password(next).orEmpty()
    passwordVisible.value = false
}

private fun submit(
    store: WifiPasswordStore,
    driver: DeviceProvisioningStore,
    password: MutableState<String>,
    ssid: MutableState<String>,
    passwordVisible: MutableState<Boolean>,
) {
    // The password is copied before its holder is cleared, because provision runs last and still
    // needs the value.
    val pass = password.value
    store.save(pass, ssid.value)
    // Drop the in-memory copy of the password.
    password.value = ""
    passwordVisible.value = false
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
    // The store is reset only after every local field has been cleared.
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
    // Setting selected before changeSsid keeps the pick, because changeSsid only clears it when it
    // differs from the new name.
    selected.value = network.ssid
    changeSsid(store, ssid, selected, networks, password, passwordVisible, network.ssid)
    // Bring the password section into view, then focus the field only when
    // a password still has to be typed.
    scope.launch { listState.bringIntoView() }
    // Runs right after the scroll is launched, without waiting for it. It relies on changeSsid
    // having already filled the password: an open network or a saved password clears focus, and
    // otherwise the password field takes focus for typing.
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
        // The prefill writes the holder directly, so the submit below reads the loaded value
        // through password.value.
        password.value = store.password(ssid.value).orEmpty()
    }
    // A retry that resends submits right away; otherwise focus the password field.
    if (state.resendsOnRetry && ssid.value.isNotBlank()) {
        // Example: with resendsOnRetry set, SSID Juniper and an empty field, the saved password is
        // loaded and submitted, and submit then clears the field again. With a blank SSID, the
        // password field gets focus instead.
        focus.clearFocus()
        submit(store, driver, password, ssid, passwordVisible)
    } else {
        passwordRequester.requestFocus()
    }
}

private fun dismissDialog(onBack: () -> Unit, password: MutableState<String>) {
    // Drop the typed password before leaving.
    password.value = ""
    onBack()
}

@Composable
fun topBarContent(onBack: () -> Unit) {
    // The same top bar and title that DeviceProvisioningContent draws, in a form that can be
    // passed on as a header lambda.
    DevicesTopBar(
        onBack,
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
        // LaunchedEffect(Unit) runs again every time this composable enters composition, so the
        // caller-owned started flag is what limits the reset to once. The flag is set before
        // reset, so a repeat launch skips the block.
        if (!started.value) {
            started.value = true
            driver.reset()
        }
    }
    // Arguments are positional and follow DeviceProvisioningContent's order: state, actions,
    // modifier, focus requester, then bring-into-view requester.
    DeviceProvisioningContent(
        state,
        actions,
        modifier,
        passwordRequester,
        bringIntoView,
    )
}
