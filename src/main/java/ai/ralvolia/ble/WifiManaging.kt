package ai.ralvolia.ble

import ai.ralvolia.bleprotocol.BleTransportContract
import ai.ralvolia.bleprotocol.DeviceStatus
import ai.ralvolia.bleprotocol.DiscoveredDevice
import ai.ralvolia.bleprotocol.WifiManagementCommand
import ai.ralvolia.bleprotocol.WifiManagementResult
import kotlin.time.Duration

/** Wi-Fi management on units: scan, manage and add. */
interface WifiManaging {
    /** Scans for units currently in Wi-Fi management mode. */
    suspend fun scanManageable(duration: Duration = BleTransportContract.SCAN_DURATION): List<DiscoveredDevice>

    /** Performs [command] on [device] and returns its result. */
    suspend fun manageWifi(
        device: DiscoveredDevice,
        command: WifiManagementCommand,
    ): WifiManagementResult

    /** Adds the Wi-Fi network [ssid] with [password] to [device]. */
    suspend fun addWifi(
        device: DiscoveredDevice,
        ssid: String,
        password: String,
        onStatus: (DeviceStatus) -> Unit,
    )
}
