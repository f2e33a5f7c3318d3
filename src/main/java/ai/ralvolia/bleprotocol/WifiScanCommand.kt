/*
 * Builds the scan and page commands and encodes them as UTF-8 JSON bytes through BleJson. A scan
 * command leaves offset null, while page carries the offset to fetch.
 */
package ai.ralvolia.bleprotocol

import kotlinx.serialization.Serializable

@Serializable
data class WifiScanCommand(val op: String, val requestId: UInt, val offset: Int? = null) {
    fun encode(): ByteArray = BleJson.encodeToString(serializer(), this).encodeToByteArray()

    companion object {
        fun scan(id: UInt) = WifiScanCommand("scan", id)
        fun page(id: UInt, offset: Int) = WifiScanCommand("page", id, offset)
    }
}
