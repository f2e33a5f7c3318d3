package ai.ralvolia.bleprotocol

import kotlinx.serialization.Serializable

/** A Wi-Fi access point observed by the device. */
@Serializable
public data class WifiNetwork(
    /** The network's SSID. */
    val ssid: String,
    /** Received signal strength. */
    val rssi: Int,
    /** `0` for secured and non-zero for open. */
    val open: Int,
) {
    /** Identifier for this access point; the SSID. */
    public val id: String
        get() = ssid

    /** Whether this observed network is open. */
    public val isOpen: Boolean
        get() = open != 0
}
