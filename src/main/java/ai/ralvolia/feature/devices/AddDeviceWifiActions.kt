package ai.ralvolia.feature.devices

import ai.ralvolia.bleprotocol.WifiNetwork

/**
 * The add-device Wi-Fi select step's handler bundle; every handler defaults to a no-op.
 */
class AddDeviceWifiActions(
    val onCancel: () -> Unit = {},
    val onPickNetwork: (WifiNetwork) -> Unit = {},
    val onScanAgain: () -> Unit = {},
    val onSsidChange: (String) -> Unit = {},
    val onPasswordChange: (String) -> Unit = {},
    val onTogglePasswordVisible: () -> Unit = {},
    val onJoin: () -> Unit = {},
)
