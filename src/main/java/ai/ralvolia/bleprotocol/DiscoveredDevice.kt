/*
 * Groups a device id, name and rssi reading, compared by value.
 */
package ai.ralvolia.bleprotocol

data class DiscoveredDevice(val id: String, val name: String, val rssi: Int)
