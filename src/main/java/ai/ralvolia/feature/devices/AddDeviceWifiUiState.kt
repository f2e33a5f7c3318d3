package ai.ralvolia.feature.devices

import ai.ralvolia.appcore.DeviceText
import ai.ralvolia.bleprotocol.WifiNetwork

/** UI state of the add-device Wi-Fi select step. */
data class AddDeviceWifiUiState(
    /** Visible networks found by the scan — empty while the first scan runs. */
    val networks: List<WifiNetwork> = emptyList(),
    /** A scan is running. */
    val scanning: Boolean = false,
    val ssid: String = "",
    val password: String = "",
    val isPasswordVisible: Boolean = false,
    /** A join attempt is running. */
    val joining: Boolean = false,
    /** The join attempt's live phase, if any. */
    val progress: AddWifiProgress? = null,
    /** The join outcome's error text, if any. */
    val errorText: DeviceText? = null,
) {
    /**
     * Only the SSID is checked, so an empty password is allowed. A blank or whitespace-only SSID,
     * or a running scan, blocks joining.
     */
    val canJoin: Boolean
        get() = ssid.isNotBlank() && !scanning
}
