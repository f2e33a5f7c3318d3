/*
 * Reads the Wi-Fi networks a device can see, but only after any earlier job has finished, so reads
 * never overlap it. If requested, it first rejects a device owned by another account, clearing the
 * selection and failing. After each suspension it returns silently once the scope is cancelled, so
 * stale results are never published. Success publishes the networks, phase READY and a prompt.
 * Failure also sets READY, but with error text and a scan-issue kind.
 */
package ai.ralvolia.appcore

import ai.ralvolia.bleprotocol.BleError
import ai.ralvolia.bleprotocol.DiscoveredDevice
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.isActive

/**
 * Reads the device's Wi-Fi networks once the previous job has finished, optionally
 * checking first that the device isn't owned by another account.
 */
internal class ReadWifi(
    private val previous: Job?,
    private val checkOwner: Boolean,
    private val store: DeviceProvisioningStore,
    private val device: DiscoveredDevice,
    private val refresh: Boolean,
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        previous?.join()
        // The scope may have been cancelled while waiting on the previous job.
        if (!scope.isActive) return
        if (checkOwner) {
            val owned = store.isOwnedByAnotherAccount(device)
            if (!scope.isActive) return
            if (owned) {
                store._selectedDevice.value = null
                store.fail(ProvisioningError.OwnedByAnotherAccount())
                return
            }
            // This status is shown only when the owner check ran.
            store.showStatus(DeviceTextKey.READING_WIFI)
        }
        try {
            val networks = store.ble.scanWifiNetworks(device, refresh)
            if (!scope.isActive) return
            store._networks.value = networks
            store.setPhase(DeviceProvisioningStore.Phase.READY)
            // An empty list gives NO_NETWORKS_READ, and any other list gives CHOOSE_WIFI.
            store.showStatus(if (networks.isEmpty()) DeviceTextKey.NO_NETWORKS_READ else DeviceTextKey.CHOOSE_WIFI)
        } catch (error: CancellationException) {
            return
        } catch (error: Exception) {
            if (!scope.isActive) return
            store.setPhase(DeviceProvisioningStore.Phase.READY)
            store.showStatus(DeviceTextKey.WIFI_LIST_UNAVAILABLE)
            store._lastError.value = deviceText(error, store.errorText)
            // Only WifiRescanUnsupported maps to UNSUPPORTED, and every other error maps to
            // FAILED.
            store._wifiScanIssue.value = if (error is BleError.WifiRescanUnsupported) {
                DeviceProvisioningStore.WifiScanIssue.UNSUPPORTED
            } else {
                DeviceProvisioningStore.WifiScanIssue.FAILED
            }
        }
    }
}
