/*
 * Parses one page of Wi-Fi scan results from a raw characteristic value: the bytes are decoded as
 * UTF-8, then as JSON through BleJson. Bad bytes, malformed JSON or a missing field all end up as
 * BleError.InvalidWifiResponse.
 */
package ai.ralvolia.bleprotocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.SerializationException

/** One page of a scan-results response. Every field is required. */
@Serializable
data class WifiScanPage(
    val version: Int,
    val requestId: UInt,
    val state: State,
    val offset: Int,
    val total: Int,
    val networks: List<WifiNetwork>,
) {
    /**
     * On the wire the state is a lowercase string, so "ready" maps to READY.
     */
    @Serializable
    enum class State {
        @SerialName("idle") IDLE,
        @SerialName("scanning") SCANNING,
        @SerialName("ready") READY,
        @SerialName("failed") FAILED,
    }

    companion object {
        /** Decode a results-characteristic value into one page. */
        @Throws(BleError.InvalidWifiResponse::class)
        fun decode(data: ByteArray): WifiScanPage {
            val json = data.decodeUtf8OrNull() ?: throw BleError.InvalidWifiResponse()
            return try {
                BleJson.decodeFromString(serializer(), json)
            } catch (err: SerializationException) {
                throw BleError.InvalidWifiResponse()
            } catch (err: IllegalArgumentException) {
                // kotlinx decoders can also report invalid input with IllegalArgumentException.
                throw BleError.InvalidWifiResponse()
            }
        }
    }
}
