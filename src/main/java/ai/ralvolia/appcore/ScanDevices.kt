/*
 * Runs a timed BLE device scan after any earlier job finishes, then publishes the devices found,
 * phase IDLE and a status text carrying the count. Cancellation at any point discards the result
 * without reporting.
 */
package ai.ralvolia.appcore

import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.isActive

/** Scans for nearby devices once the previous job has finished and publishes the result. */
internal class ScanDevices(
    private val previous: Job?,
    private val store: DeviceProvisioningStore,
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        previous?.join()
        if (!scope.isActive) return
        try {
            val advertisements = store.ble.scan(DeviceProvisioningStore.SCAN_DURATION)
            if (!scope.isActive) return
            store._devices.value = advertisements
            store.setPhase(DeviceProvisioningStore.Phase.IDLE)
            // For example, three advertisements give DEVICES_FOUND with the argument 3, and none
            // gives NO_DEVICES_FOUND.
            store._statusText.value = if (advertisements.isEmpty()) {
                DeviceText.Localized(DeviceTextKey.NO_DEVICES_FOUND)
            } else {
                DeviceText.Localized(DeviceTextKey.DEVICES_FOUND, listOf(advertisements.size))
            }
        } catch (error: CancellationException) {
            return
        } catch (error: Exception) {
            // Errors are reported through fail only while the scope is still active.
            if (scope.isActive) store.fail(error)
        }
    }
}
