/*
 * Immutable release state built from a snapshot, an error key and two flags; the getters recompute
 * on each read, and a null snapshot gives null tasks and canUnlink false.
 */
package ai.ralvolia.feature.devices

import ai.ralvolia.appcore.DeviceTextKey
import ai.ralvolia.network.models.DeviceReleaseSnapshot
import ai.ralvolia.network.models.DeviceReleaseTask

data class DeviceReleaseUiState(
    val snapshot: DeviceReleaseSnapshot? = null,
    val error: DeviceTextKey? = null,
    val submitting: Boolean = false,
    val confirming: Boolean = false,
) {
    val task: DeviceReleaseTask? get() = snapshot?.task
    /**
     * Cancelled tasks count as no active task.
     */
    val activeTask: DeviceReleaseTask? get() = task?.takeUnless { it.isCancelled }
    val canUnlink: Boolean get() = snapshot?.canRequestOffline == true
}
