package ai.ralvolia.ble

import ai.ralvolia.bleprotocol.BleTransportContract
import ai.ralvolia.bleprotocol.DeviceStatus
import ai.ralvolia.bleprotocol.DiscoveredDevice
import ai.ralvolia.bleprotocol.WifiNetwork
import kotlin.time.Duration

/** The transport used to discover and provision units over BLE. */
interface ProvisioningTransport {
    /** Scans for units advertising in provisioning mode. */
    suspend fun scan(duration: Duration = BleTransportContract.SCAN_DURATION): List<DiscoveredDevice>

    /**
     * Requests a Wi-Fi scan from a connected device. [refresh] asks for a fresh scan
     * instead of a normal one.
     */
    suspend fun scanWifiNetworks(
        device: DiscoveredDevice,
        refresh: Boolean = false,
    ): List<WifiNetwork>

    /**
     * Provisions [device] with [ssid]/[password]. [credential] supplies the
     * authorization bytes for the given status; [onStatus] receives status updates.
     */
    suspend fun provision(
        device: DiscoveredDevice,
        ssid: String,
        password: String,
        credential: suspend (DeviceStatus?) -> ByteArray,
        onStatus: (DeviceStatus) -> Unit,
    )

    /** Drops the connection. */
    fun disconnect()
}
