package ai.ralvolia.feature.devices

import ai.ralvolia.network.models.UserDeviceSummary

/**
 * UI state of the device detail / rename screen. [name] is the editable field,
 * [savedName] the last confirmed value, and [canSave] is true only once the name is
 * non-blank, changed, and not mid-save.
 */
data class DeviceDetailUiState(
    val device: UserDeviceSummary,
    val name: String = device.name ?: "",
    val savedName: String = device.name ?: "",
    val isSaving: Boolean = false,
    /** A save attempt failed. */
    val mutationFailed: Boolean = false,
) {
    /**
     * A whitespace-only name never saves. A null device name starts both fields empty, so nothing
     * saves until the name changes.
     */
    val canSave: Boolean
        get() = name.isNotBlank() && name != savedName && !isSaving
}
