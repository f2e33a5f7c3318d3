package ai.ralvolia.ble

import ai.ralvolia.bleprotocol.DiscoveredDevice

/** Unlocking of the Wi-Fi owner role. */
interface WifiOwnerUnlocking {
    /**
     * Unlocks the Wi-Fi owner role on [device]; [proof] derives the response to the
     * bytes the device sends.
     */
    suspend fun unlockWifi(
        device: DiscoveredDevice,
        proof: suspend (nonce: ByteArray) -> ByteArray,
    )
}
