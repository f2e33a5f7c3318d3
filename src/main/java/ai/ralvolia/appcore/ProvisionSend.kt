/*
 * Runs one Wi-Fi provisioning attempt over BLE and numbers it with the store's incremented send
 * counter. Credentials are fetched per device status through CredentialStep, which also fills the
 * shared session reference. Each progress status is applied by StatusApply in a coroutine on the
 * store's scope, tagged with this attempt's number. The store's failure, add-Wi-Fi and in-flight
 * flags are reset before the call and read or cleared after it.
 */
package ai.ralvolia.appcore

import ai.ralvolia.bleprotocol.BleError
import ai.ralvolia.bleprotocol.DeviceStatus
import ai.ralvolia.bleprotocol.DiscoveredDevice
import ai.ralvolia.network.models.OnboardingStartResponse
import ai.ralvolia.network.models.User
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.launch

/**
 * A single provision send attempt. A failure after the add-Wi-Fi step was closed
 * is re-thrown as BleError.WifiLocked.
 */
internal class ProvisionSend(
    private val store: DeviceProvisioningStore,
    private val device: DiscoveredDevice,
    private val normalizedSsid: String,
    private val password: String,
    private val token: String,
    private val user: User,
    private val session: Ref.ObjectRef<OnboardingStartResponse?>,
) {
    suspend operator fun invoke() {
        store.sendAttempt += 1
        store.deviceFailure = null
        // Cleared here so a closure flagged during an earlier attempt cannot turn this attempt's
        // failure into WifiLocked.
        store.addWifiClosed = false
        // Captured once so that status callbacks launched later still carry this attempt's number,
        // even if another send has raised the counter by then.
        val attempt = store.sendAttempt
        store.sendInFlight = true
        try {
            store.ble.provision(
                device,
                normalizedSsid,
                password,
                { status -> CredentialStep(store, device, token, user, session).invoke(status) },
                { status -> store.scope.launch { StatusApply(store, status, attempt).invoke() } },
            )
        } catch (error: Exception) {
            // Any exception, including cancellation, is replaced by WifiLocked when the flag was
            // set during this attempt.
            if (store.addWifiClosed) throw BleError.WifiLocked()
            throw error
        } finally {
            // Runs on success, failure and cancellation alike, so the in-flight flag never stays
            // set.
            store.sendInFlight = false
        }
    }
}
