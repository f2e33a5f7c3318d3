/*
 * Bundles the provisioning screen's callbacks for choosing a device, choosing a Wi-Fi network,
 * entering credentials, starting, cancelling, retrying and finishing. Every callback defaults to a
 * no-op lambda, so a caller sets only the ones it needs.
 */
package ai.ralvolia.feature.devices

import ai.ralvolia.bleprotocol.DiscoveredDevice
import ai.ralvolia.bleprotocol.WifiNetwork

class DeviceProvisioningActions(
    val onBack: () -> Unit = {},
    val onSelectDevice: (DiscoveredDevice) -> Unit = {},
    val onSearchAgain: () -> Unit = {},
    val onChangeDevice: () -> Unit = {},
    val onSelectNetwork: (WifiNetwork) -> Unit = {},
    val onRescanWifi: () -> Unit = {},
    val onSsidChange: (String) -> Unit = {},
    val onPasswordChange: (String) -> Unit = {},
    val onTogglePasswordVisible: () -> Unit = {},
    val onStart: () -> Unit = {},
    val onCancel: () -> Unit = {},
    val onRetry: () -> Unit = {},
    val onDone: () -> Unit = {},
)
