/*
 * Suspends until the device store's refresh call returns.
 */
package ai.ralvolia.feature.devices

import ai.ralvolia.appcore.DeviceStore

internal class DeviceListRefresh(private val store: DeviceStore) {
    suspend fun refreshDevices() {
        store.refresh()
    }
}
