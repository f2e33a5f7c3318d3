package ai.ralvolia.ble

import ai.ralvolia.bleprotocol.BleError
import kotlinx.coroutines.flow.Flow

/**
 * The BLE central seam: scans, opens GATT links, and observes adapter state.
 */
interface BleCentral {
    /**
     * A one-time snapshot rather than a stream; call again to see later changes.
     */
    fun adapterState(): BleAdapterState

    fun advertisements(): Flow<BleAdvertisement>

    /** Opens a GATT link to the device with [address]. Not connected until [GattLink.connect]. */
    @Throws(BleError.BluetoothUnavailable::class)
    fun link(address: String): GattLink
}
