/*
 * Holds saved profiles plus the current profile id, which may be null.
 */
package ai.ralvolia.bleprotocol

data class SavedWifiSnapshot(val profiles: List<SavedWifiProfile>, val currentId: UInt?)
