package ai.ralvolia.feature.devices

import ai.ralvolia.bleprotocol.WifiNetwork
import ai.ralvolia.network.models.UserDeviceSummary
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.runtime.State
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.focus.FocusRequester
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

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
