/*
 * Reloads release state for the given device through the store, using only its id.
 */
package ai.ralvolia.feature.devices

import ai.ralvolia.appcore.DeviceStore
import ai.ralvolia.network.models.UserDeviceSummary

suspend fun refreshRelease(store: DeviceStore, device: UserDeviceSummary) {
    store.refreshRelease(device.id)
}
