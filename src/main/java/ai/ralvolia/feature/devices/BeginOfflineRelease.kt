package ai.ralvolia.feature.devices

import ai.ralvolia.appcore.DeviceStore
import ai.ralvolia.network.models.DeviceReleaseMode
import ai.ralvolia.network.models.UserDeviceSummary

// Starts an offline release; the third parameter keeps its default value.
suspend fun beginOfflineRelease(
    store: DeviceStore,
    device: UserDeviceSummary,
) {
    // Always passes confirmOffline = true, together with OFFLINE mode, for this device.
    store.beginRelease(device, DeviceReleaseMode.OFFLINE, confirmOffline = true)
}
