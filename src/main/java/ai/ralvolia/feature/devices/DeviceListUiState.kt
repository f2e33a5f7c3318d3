/*
 * Holds the device list screen's devices and flags; the defaults give an empty, idle, error-free
 * state.
 */
package ai.ralvolia.feature.devices

import ai.ralvolia.network.models.UserDeviceSummary

data class DeviceListUiState(
    val devices: List<UserDeviceSummary> = emptyList(),
    val isLoading: Boolean = false,
    val hasLoadError: Boolean = false,
    val isRefreshing: Boolean = false,
)
