/*
 * Starts a new provisioning setup once; later calls do nothing while the shared flag stays true.
 */
package ai.ralvolia.feature.devices

import ai.ralvolia.appcore.DeviceProvisioningStore
import androidx.compose.runtime.MutableState

internal class DeviceProvisioningStartSetup(
    private val store: DeviceProvisioningStore,
    private val hasStartedSetup: MutableState<Boolean>,
) {
    fun startSetup() {
        if (!hasStartedSetup.value) {
            hasStartedSetup.value = true
            store.startNewSetup()
        }
    }
}
