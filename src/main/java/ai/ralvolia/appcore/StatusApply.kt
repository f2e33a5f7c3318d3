package ai.ralvolia.appcore

import ai.ralvolia.bleprotocol.DeviceStatus

/** Applies a progress event for the given send attempt. */
internal class StatusApply(
    private val store: DeviceProvisioningStore,
    private val status: DeviceStatus,
    private val attempt: Int,
) {
    /**
     * Passes the attempt captured when the send started, not the store's current count.
     */
    operator fun invoke() = store.apply(status, attempt)
}
