/*
 * A view model for a screen that scans for nearby manageable devices, picks one, lists its saved
 * Wi-Fi profiles and runs connect, auto-connect, delete and add commands against it. All screen
 * data lives in one Compose-observable DeviceWifiSettingsUiState, which each action replaces with
 * a copy, and coroutines on viewModelScope write their results back into it. Commands to the
 * device pass through unlocking or unlockingForSheet, which go through the optional owner unlock
 * and report verification progress. The expected order is search, then select (which loads the
 * list), then commands or the add sheet; chooseOtherDevice disconnects and returns to searching.
 */
package ai.ralvolia.feature.devices

import ai.ralvolia.appcore.DeviceStore
import ai.ralvolia.appcore.DeviceWifiAddedList
import ai.ralvolia.appcore.DeviceWifiOwnerUnlock
import ai.ralvolia.appcore.DeviceWifiUnlockError
import ai.ralvolia.appcore.ErrorText
import ai.ralvolia.appcore.WifiPasswordStore
import ai.ralvolia.appcore.deviceText
import ai.ralvolia.ble.ProvisioningTransport
import ai.ralvolia.ble.WifiManaging
import ai.ralvolia.bleprotocol.BleError
import ai.ralvolia.bleprotocol.DiscoveredDevice
import ai.ralvolia.bleprotocol.SavedWifiProfile
import ai.ralvolia.bleprotocol.SavedWifiSnapshot
import ai.ralvolia.bleprotocol.WifiManagementCodec
import ai.ralvolia.bleprotocol.WifiManagementCommand
import ai.ralvolia.bleprotocol.WifiManagementError
import ai.ralvolia.bleprotocol.WifiManagementResult
import ai.ralvolia.bleprotocol.WifiNetwork

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import java.util.concurrent.CancellationException

import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds

import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * State and actions for a device's saved Wi-Fi networks. Commands sent to the
 * device run through [DeviceWifiOwnerUnlock] when one is given.
 */
class DeviceWifiSettingsModel(
    private val wifi: WifiManaging,
    private val transport: ProvisioningTransport,
    private val ownerUnlock: DeviceWifiOwnerUnlock?,
    private val deviceStore: DeviceStore,
    private val savedWifi: WifiPasswordStore,
    duringRelease: Boolean,
    private val errorText: ErrorText = ErrorText.Message,
) : ViewModel() {
    /**
     * Holds the running search so that a new search, select, releaseForSetup or onCleared can
     * cancel it.
     */
    private var searchJob: Job? = null

    /** Current screen state. */
    var state: DeviceWifiSettingsUiState by mutableStateOf(
        DeviceWifiSettingsUiState(duringRelease = duringRelease),
    )
        private set

    /**
     * Starts true so the first search may choose a device by itself; chooseOtherDevice sets it
     * false and nothing sets it back, so later searches leave the choice to the user.
     */
    private var connectsAutomatically = true
    /**
     * Read fresh on each access from the store's current list, skipping devices without a uid.
     */
    private val accountDeviceUids: List<String> get() = deviceStore.devices.value.mapNotNull { it.deviceUid }

    /**
     * Searches only when nothing is selected, listed or being searched, so coming back to the
     * screen keeps earlier results.
     */
    fun onAppear() {
        if (state.selected == null && state.nearby.isEmpty() && !state.searching) {
            search()
        }
    }

    /** Scans in rounds until manageable devices show up, then lists the account's devices first. */
    fun search() {
        val previous = searchJob
        previous?.cancel()
        state = state.copy(
            nearby = emptyList(),
            searching = true,
            emptyRounds = 0,
            errorText = null,
        )
        searchJob = viewModelScope.launch {
            // The new job waits for the cancelled one to finish before scanning, so two scans
            // never overlap on the radio.
            previous?.join()
            if (!isActive) return@launch
            // With an empty account list the store refreshes alongside the scan and is joined
            // before account devices are matched.
            val accountRefresh = if (deviceStore.devices.value.isEmpty()) {
                viewModelScope.launch { deviceStore.refresh() }
            } else {
                null
            }
            if (!isActive) return@launch
            try {
                var devices = wifi.scanManageable(SEARCH_ROUND)
                if (!isActive) return@launch
                // The loop ends only when a scan finds devices, on cancellation or on an
                // exception; after three empty rounds emptyRounds is 3.
                while (devices.isEmpty()) {
                    state = state.copy(emptyRounds = state.emptyRounds + 1)
                    if (!isActive) return@launch
                    devices = wifi.scanManageable(SEARCH_ROUND)
                    if (!isActive) return@launch
                }
                accountRefresh?.join()
                if (!isActive) return@launch
                val uids = accountDeviceUids
                val accountDevices = DeviceWifiOwnerUnlock.accountDevices(devices, uids)
                // Account devices go first, then the rest with duplicates removed by id; if the
                // scan finds A, B, C and only C belongs to the account, nearby becomes C, A, B.
                state = state.copy(
                    nearby = accountDevices + devices.filter { device ->
                        accountDevices.none { known -> known.id == device.id }
                    },
                    searching = false,
                )
                if (connectsAutomatically) {
                    // When automaticChoice returns null, nothing is selected and the user picks
                    // from the list.
                    DeviceWifiOwnerUnlock.automaticChoice(devices, uids)?.let(::select)
                }
            } catch (error: CancellationException) {
                // Rethrown so that a cancelled search is not shown as an error.
                throw error
            } catch (error: Exception) {
                // A cancelled job returns here rather than overwrite state set by whoever
                // cancelled it.
                if (!isActive) return@launch
                state = state.copy(errorText = deviceText(error, errorText), searching = false)
            }
        }
    }

    /**
     * Stops any search before selecting, then loads the saved profiles of the new device.
     */
    fun select(device: DiscoveredDevice) {
        searchJob?.cancel()
        state = state.copy(searching = false, selected = device)
        load()
    }

    fun chooseOtherDevice() {
        transport.disconnect()
        // Clears every per-device field so the previous device's profiles and lock state are not
        // shown while searching again.
        state = state.copy(
            selected = null,
            saved = SavedWifiSnapshot(emptyList(), null),
            loaded = false,
            locked = false,
            unlockFailure = null,
        )
        connectsAutomatically = false
        search()
    }

    /**
     * Stops scanning and drops the connection without changing the screen state.
     */
    fun releaseForSetup() {
        searchJob?.cancel()
        transport.disconnect()
    }

    fun load() {
        val device = state.selected ?: return
        state = state.copy(busy = true, errorText = null)
        viewModelScope.launch {
            try {
                val result = unlocking(device) { wifi.manageWifi(device, WifiManagementCommand.List) }
                // Any result other than Listed is treated as an invalid response and reported
                // through show.
                val snapshot = (result as? WifiManagementResult.Listed)?.snapshot
                    ?: throw WifiManagementError.InvalidResponse()
                state = state.copy(
                    saved = snapshot,
                    loaded = true,
                    locked = false,
                    unlockFailure = null,
                )
            } catch (error: Exception) {
                show(error)
            }
            // Runs after both the success and the error path, so the spinner clears either way.
            state = state.copy(busy = false)
        }
    }

    /**
     * Hands the List call to DeviceWifiAddedList.refreshed together with the current snapshot and
     * the new SSID; unlike load it does not go through unlocking.
     */
    private fun reloadAfterAdd(ssid: String) {
        val device = state.selected ?: return
        state = state.copy(busy = true, errorText = null)
        viewModelScope.launch {
            val existing = state.saved
            val snapshot = DeviceWifiAddedList.refreshed(existing, ssid) {
                wifi.manageWifi(device, WifiManagementCommand.List)
            }
            state = state.copy(
                saved = snapshot,
                loaded = true,
                busy = false,
                locked = false,
                unlockFailure = null,
            )
        }
    }

    fun connect(profile: SavedWifiProfile) =
        perform(WifiManagementCommand.Connect(profile.id))

    fun setAutoConnect(profile: SavedWifiProfile, enabled: Boolean) =
        perform(WifiManagementCommand.SetAuto(profile.id, enabled))

    fun requestDelete(profile: SavedWifiProfile) {
        state = state.copy(deleteCandidate = profile)
    }

    fun dismissDelete() {
        state = state.copy(deleteCandidate = null)
    }

    fun confirmDelete() {
        val profile = state.deleteCandidate ?: return
        // The candidate is cleared before the command is sent, so the confirmation dialog closes
        // while the command runs.
        state = state.copy(deleteCandidate = null)
        perform(WifiManagementCommand.Delete(profile.id))
    }

    /**
     * Shared by connect, setAutoConnect and confirmDelete; the command's own result is ignored and
     * the snapshot comes from the List that follows, which is skipped if the command throws.
     */
    private fun perform(command: WifiManagementCommand) {
        val device = state.selected ?: return
        state = state.copy(busy = true, errorText = null)
        viewModelScope.launch {
            try {
                // Runs the command, then lists the saved networks again.
                val result = unlocking(device) {
                    wifi.manageWifi(device, command)
                    wifi.manageWifi(device, WifiManagementCommand.List)
                }
                val snapshot = (result as? WifiManagementResult.Listed)?.snapshot
                    ?: throw WifiManagementError.InvalidResponse()
                state = state.copy(saved = snapshot, locked = false, unlockFailure = null)
            } catch (error: Exception) {
                show(error)
            }
            state = state.copy(busy = false)
        }
    }

    /**
     * Sets verifying only once the owner unlock signals that it will unlock, and the finally block
     * clears it on success and failure alike.
     */
    private suspend fun <T> unlocking(device: DiscoveredDevice, operation: suspend () -> T): T {
        // Without an owner unlock the operation runs directly and verifying is never set.
        val ownerUnlock = ownerUnlock ?: return operation()
        return try {
            ownerUnlock.perform(
                device,
                willUnlock = { state = state.copy(verifying = true) },
                operation = operation,
            )
        } finally {
            state = state.copy(verifying = false)
        }
    }

    private fun show(error: Exception) {
        if (error is CancellationException) throw error
        // Locked and old-firmware errors show the locked state; any other unlock error shows its
        // text and whether the device is unlinked; everything else becomes general error text.
        if (error is BleError.WifiLocked || error is DeviceWifiUnlockError.OldFirmware) {
            state = state.copy(locked = true, unlockFailure = null)
        } else if (error is DeviceWifiUnlockError) {
            state = state.copy(
                locked = false,
                unlockFailure = error.text,
                unlinked = error is DeviceWifiUnlockError.Unlinked,
            )
        } else {
            state = state.copy(errorText = deviceText(error, errorText))
        }
    }

    fun addTapped() {
        // At the profile limit a full notice is shown instead of the sheet.
        state = if (state.saved.profiles.size >= WifiManagementCodec.MAX_SAVED_PROFILES) {
            state.copy(showFull = true)
        } else {
            state.copy(addSheet = AddDeviceWifiUiState())
        }
        // Checks the state just assigned, so a scan starts only when the sheet was actually
        // opened.
        if (state.addSheet != null) scanForSheet()
    }

    fun dismissFull() {
        state = state.copy(showFull = false)
    }

    /**
     * Does nothing once the sheet is closed, so results that arrive after cancelSheet or a
     * finished join are dropped.
     */
    private fun updateSheet(transform: AddDeviceWifiUiState.() -> AddDeviceWifiUiState) {
        val sheet = state.addSheet ?: return
        state = state.copy(addSheet = sheet.transform())
    }

    fun scanForSheet() {
        val device = state.selected ?: return
        updateSheet { copy(scanning = true, errorText = null) }
        viewModelScope.launch {
            try {
                val networks = unlockingForSheet(device) { transport.scanWifiNetworks(device, refresh = true) }
                updateSheet { copy(networks = networks) }
            } catch (error: CancellationException) {
                throw error
            } catch (compatibility: BleError.WifiRescanUnsupported) {
                // Without rescan support, list the networks without refreshing.
                val networks = try {
                    // If this plain listing also fails, the sheet shows an empty network list
                    // instead of an error.
                    transport.scanWifiNetworks(device, refresh = false)
                } catch (error: CancellationException) {
                    throw error
                } catch (error: Exception) {
                    emptyList()
                }
                updateSheet { copy(networks = networks) }
            } catch (error: Exception) {
                updateSheet { copy(errorText = deviceText(error, this@DeviceWifiSettingsModel.errorText)) }
            }
            // Clears the scanning flag after every path that does not rethrow.
            updateSheet { copy(scanning = false) }
        }
    }

    fun pickNetwork(network: WifiNetwork) = sheetSsidChange(network.ssid)

    fun sheetSsidChange(name: String) {
        updateSheet {
            // A name counts as open only if it matches a scanned network marked open, so a typed
            // name not in the list gets the stored password if one exists, otherwise an empty one.
            val open = networks.any { it.ssid == name && it.isOpen }
            copy(
                ssid = name,
                password = if (open) "" else savedWifi.password(name).orEmpty(),
                isPasswordVisible = false,
            )
        }
    }

    fun sheetPasswordChange(password: String) = updateSheet { copy(password = password) }

    fun sheetTogglePasswordVisible() =
        updateSheet { copy(isPasswordVisible = !isPasswordVisible) }

    fun cancelSheet() {
        // Ignored while joining, so an add in progress is not cut off by a disconnect.
        if (state.addSheet?.joining == true) return
        transport.disconnect()
        state = state.copy(addSheet = null)
    }

    fun join() {
        val device = state.selected ?: return
        val sheet = state.addSheet ?: return
        // The SSID is trimmed but the password is used exactly as typed.
        val ssid = sheet.ssid.trim()
        val password = sheet.password
        updateSheet { copy(joining = true, errorText = null) }
        viewModelScope.launch {
            try {
                unlockingForSheet(device) {
                    updateSheet { copy(progress = AddWifiProgress.Joining(ssid)) }
                    wifi.addWifi(device, ssid, password) { Unit }
                }
                // The password is stored only after addWifi returns without throwing.
                savedWifi.save(password, ssid = ssid)
                updateSheet { copy(joining = false, progress = AddWifiProgress.Joined(ssid)) }
                // The Joined message stays for one second before the sheet closes and the list
                // reloads.
                delay(1.seconds)
                state = state.copy(addSheet = null)
                reloadAfterAdd(ssid)
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                updateSheet { copy(joining = false, progress = null, errorText = deviceText(error, this@DeviceWifiSettingsModel.errorText)) }
            }
        }
    }

    private suspend fun <T> unlockingForSheet(device: DiscoveredDevice, operation: suspend () -> T): T {
        val ownerUnlock = ownerUnlock ?: return operation()
        // Unlike unlocking, this leaves verifying alone; Verifying is shown only while joining,
        // not while scanning.
        return ownerUnlock.perform(
            device,
            willUnlock = {
                if (state.addSheet?.joining == true) {
                    updateSheet { copy(progress = AddWifiProgress.Verifying) }
                }
            },
            operation = operation,
        )
    }

    override fun onCleared() {
        // Disconnects only when a device was selected or a search was running.
        val shouldDisconnect = state.selected != null || state.searching
        searchJob?.cancel()
        if (shouldDisconnect) transport.disconnect()
    }

    companion object {
        /**
         * Length of each scan round passed to scanManageable.
         */
        val SEARCH_ROUND: Duration = 7.seconds
    }
}
