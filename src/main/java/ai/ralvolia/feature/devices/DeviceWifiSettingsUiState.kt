/*
 * Holds the immutable state of the device Wi-Fi settings screen: nearby devices, the selected
 * device, its saved Wi-Fi snapshot, search, loading and error flags, and optional delete and
 * add-sheet state; the defaults describe an empty, unloaded screen.
 */
package ai.ralvolia.feature.devices

import ai.ralvolia.appcore.DeviceText
import ai.ralvolia.bleprotocol.DiscoveredDevice
import ai.ralvolia.bleprotocol.SavedWifiProfile
import ai.ralvolia.bleprotocol.SavedWifiSnapshot

data class DeviceWifiSettingsUiState(
    val duringRelease: Boolean = false,
    val nearby: List<DiscoveredDevice> = emptyList(),
    val accountDeviceIds: Set<String> = emptySet(),
    val searching: Boolean = false,
    val emptyRounds: Int = 0,
    val selected: DiscoveredDevice? = null,
    val saved: SavedWifiSnapshot = SavedWifiSnapshot(emptyList(), null),
    val loaded: Boolean = false,
    val busy: Boolean = false,
    val verifying: Boolean = false,
    val errorText: DeviceText? = null,
    val locked: Boolean = false,
    val unlockFailure: DeviceText? = null,
    val unlinked: Boolean = false,
    val showFull: Boolean = false,
    val deleteCandidate: SavedWifiProfile? = null,
    val addSheet: AddDeviceWifiUiState? = null,
) {
    /**
     * True if either field is set, so both must be cleared to unblock.
     */
    val isBlocked get() = locked || unlockFailure != null
}
