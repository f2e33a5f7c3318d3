/*
 * Pairs an unsigned id with an SSID and an auto-connect flag.
 */
package ai.ralvolia.bleprotocol

data class SavedWifiProfile(
    val id: UInt, val ssid: String, val autoConnect: Boolean,
)
