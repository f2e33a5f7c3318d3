/*
 * Sets a Compose refreshing flag to true around a device store refresh.
 */
package ai.ralvolia.feature.devices

import ai.ralvolia.appcore.DeviceStore
import androidx.compose.runtime.MutableState

internal class DeviceListRefreshWithIndicator(
    private val store: DeviceStore,
    private val isRefreshing: MutableState<Boolean>,
) {
    suspend fun refreshDevices() {
        isRefreshing.value = true
        try {
            store.refresh()
        } finally {
            // Clears the flag even if refresh throws or the coroutine is cancelled.
            isRefreshing.value = false
        }
    }
}
