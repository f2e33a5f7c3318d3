/*
 * Serves as a DisposableEffect result: Compose calls dispose when the effect leaves composition or
 * restarts because its keys changed.
 */
package ai.ralvolia.feature.devices

import ai.ralvolia.appcore.DeviceProvisioningStore
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

class DeviceProvisioningDisposer(
    private val store: DeviceProvisioningStore,
    private val currentPhase: State<DeviceProvisioningStore.Phase>,
    private val password: MutableState<String>,
    private val isPasswordVisible: MutableState<Boolean>,
) : DisposableEffectResult {
    // Stops a pending Wi-Fi read and clears the entered password when leaving the screen.
    override fun dispose() {
        // The phase is read through State when dispose runs, so the latest value decides, and
        // every other phase skips cancel.
        if (currentPhase.value == DeviceProvisioningStore.Phase.READING_WIFI) store.cancel()
        password.value = ""
        isPasswordVisible.value = false
    }
}
