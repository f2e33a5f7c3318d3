package ai.ralvolia.network.models

import kotlinx.serialization.Serializable

/**
 * Device release task.
 *
 * - [stage] is the fine-grained phase of the task.
 * - [state] is coarse; `completed`, `cancelled` and `failed` are checked below.
 */
@Serializable
data class DeviceReleaseTask(
    val id: String,
    val deviceId: String,
    val mode: DeviceReleaseMode,
    val state: String,
    val stage: String,
    val epoch: ULong,
    val reason: String? = null,
    val clearStarted: Boolean,
    val createdAt: String,
    val updatedAt: String,
    /** Null on an offline task means the device data is kept. */
    val deviceCleanup: String? = null
) {
    val isOffline: Boolean get() = mode == DeviceReleaseMode.OFFLINE
    val isDeviceCleanupPending: Boolean
        get() = isOffline && deviceCleanup == "pending"
    /**
     * A null cleanup means kept data only on offline tasks; online tasks never report keeping
     * data.
     */
    val keepsDeviceData: Boolean
        get() = isOffline && deviceCleanup == null
    val isFinished: Boolean get() = state == "completed"
    val isCancelled: Boolean get() = state == "cancelled"
    /**
     * A failed task stays cancellable unless clearing has started.
     */
    val canCancel: Boolean get() = !clearStarted && !isFinished && !isCancelled
    /**
     * Only the failed state allows a retry.
     */
    val canRetry: Boolean get() = state == "failed"
}
