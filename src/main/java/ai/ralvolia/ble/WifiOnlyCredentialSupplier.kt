/*
 * Supplies the fixed Wi-Fi-only credential bytes, whatever device status is passed.
 */
package ai.ralvolia.ble

import ai.ralvolia.bleprotocol.BleProtocol
import ai.ralvolia.bleprotocol.DeviceStatus

internal class WifiOnlyCredentialSupplier {
    suspend operator fun invoke(status: DeviceStatus?): ByteArray =
        BleProtocol.wifiOnlyCredential
}
