package ai.ralvolia.appcore

import ai.ralvolia.ble.WifiOwnerUnlocking
import ai.ralvolia.bleprotocol.BleError
import ai.ralvolia.bleprotocol.BleProtocol
import ai.ralvolia.bleprotocol.BleTransportContract
import ai.ralvolia.bleprotocol.DiscoveredDevice
import ai.ralvolia.bleprotocol.WifiOwnerUnlockError
import ai.ralvolia.network.ApiClient
import ai.ralvolia.network.ApiError
import ai.ralvolia.network.endpoints.OnboardingApi
import ai.ralvolia.network.models.OnboardingDeviceState
import ai.ralvolia.network.models.OnboardingWiFiProofResponse

import java.util.concurrent.CancellationException

import kotlin.time.Duration
import kotlin.time.DurationUnit
import kotlin.time.TimeSource
import kotlin.time.toDuration

import kotlinx.coroutines.delay

/**
 * Runs owner-authenticated, Wi-Fi-gated GATT operations. [perform] runs the
 * operation; when it reports [BleError.WifiLocked], a server-signed proof is
 * fetched through the injected [WifiOwnerUnlocking], the device is unlocked and
 * the operation is re-issued while it keeps reporting locked or losing the link,
 * bounded by [settleWindow] with [settleInterval] between attempts.
 *
 * A device without a recognisable 8-character code surfaces as OldFirmware. A
 * 403 or 404 from the proof endpoint is named more precisely through a fresh
 * device-state lookup where possible.
 */
class DeviceWifiOwnerUnlock(
    private val api: ApiClient,
    private val ble: WifiOwnerUnlocking,
    private val timeSource: TimeSource.WithComparableMarks = TimeSource.Monotonic,
) {
    /**
     * Run [operation], proving ownership and retrying it on the same link if the
     * device reported its Wi-Fi locked. [willUnlock] fires once, just before the
     * unlock itself, and never when the first attempt succeeds.
     */
    suspend fun <T> perform(
        device: DiscoveredDevice,
        willUnlock: () -> Unit = {},
        operation: suspend () -> T,
    ): T = try {
        // Only a WifiLocked from this first attempt triggers the unlock. Any other error
        // propagates without one.
        operation()
    } catch (caught: BleError.WifiLocked) {
        willUnlock()
        unlock(device)
        // The retry runs the caller's operation again unchanged, so it must be safe to repeat.
        retryWhileLocked(operation)
    }

    /**
     * Unlock [device]'s Wi-Fi gate without re-issuing any operation. Throws
     * [DeviceWifiUnlockError], or the [ApiError] itself when it is unauthorized.
     */
    suspend fun unlock(device: DiscoveredDevice) {
        // No 8-character device code in the name means firmware without the unlock.
        val deviceCode = BleProtocol.deviceCode(device.name)
            ?.takeIf { it.length == 8 }
            ?: throw DeviceWifiUnlockError.OldFirmware()
        try {
            // The device's challenge goes hex-encoded to the server, which answers with the signed proof.
            ble.unlockWifi(device) { nonce ->
                val hex = nonce.joinToString("") { (it.toInt() and 0xff).toString(16).padStart(2, '0') }
                api.send(OnboardingApi.wifiProof(deviceCode, hex), OnboardingWiFiProofResponse.serializer()).proofData
                    ?: throw ApiError.InvalidResponse()
            }
        } catch (e: WifiOwnerUnlockError) {
            // Only Unsupported means the firmware lacks the unlock. Any other unlock failure
            // counts as the device refusing.
            throw when (e) {
                is WifiOwnerUnlockError.Unsupported -> DeviceWifiUnlockError.OldFirmware()
                else -> DeviceWifiUnlockError.DeviceRefused()
            }
        } catch (e: ApiError) {
            // An unauthorized error is rethrown unchanged, ahead of the status mapping, so callers
            // see the session problem rather than a device error.
            if (e.isUnauthorized) throw e
            throw when (e.statusCode) {
                403 -> refusal(deviceCode, DeviceWifiUnlockError.NotOwner())
                404 -> refusal(deviceCode, DeviceWifiUnlockError.UnknownDevice())
                else -> DeviceWifiUnlockError.ServerUnreachable()
            }
        }
    }

    /**
     * Refusal naming from a fresh deviceState lookup: `available` = unlinked,
     * `owned_by_other` = owned by another account, anything else keeps
     * [otherwise]. Any failure of that lookup also keeps [otherwise];
     * cancellation propagates.
     */
    private suspend fun refusal(deviceCode: String, otherwise: DeviceWifiUnlockError): DeviceWifiUnlockError {
        val state = try {
            api.send(OnboardingApi.deviceState(deviceCode), OnboardingDeviceState.serializer())
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            return otherwise
        }
        return when (state.state) {
            "available" -> DeviceWifiUnlockError.Unlinked()
            "owned_by_other" -> DeviceWifiUnlockError.OwnedByAnotherAccount()
            else -> otherwise
        }
    }

    /** Re-issue [operation] while it keeps reporting WifiLocked or losing the link, within the settle window. */
    suspend fun <T> retryWhileLocked(operation: suspend () -> T): T {
        // The deadline is fixed once, before the first re-issue. With 8 s and 500 ms between
        // attempts, that allows roughly 17 attempts in all.
        val deadline = timeSource.markNow() + settleWindow
        while (true) {
            try {
                return operation()
            } catch (locked: BleError.WifiLocked) {
                // The deadline is checked only after an attempt has failed, so at least one
                // re-issue always runs, even with a zero window. A device still locked once the
                // window has passed is reported as refusing, not as locked.
                if (!deadline.hasNotPassedNow()) throw DeviceWifiUnlockError.DeviceRefused()
            } catch (e: Exception) {
                // Link loss is retried like a lock, but only while the window is still open.
                if (!isLinkLoss(e) || !deadline.hasNotPassedNow()) throw e
            }
            delay(settleInterval)
        }
    }

    internal var settleWindow: Duration = 8.toDuration(DurationUnit.SECONDS)
    internal var settleInterval: Duration = 500.toDuration(DurationUnit.MILLISECONDS)

    companion object {
        /** Drops and connect failures that the settle window retries like a lock. */
        internal fun isLinkLoss(error: Throwable): Boolean = when (error) {
            is BleError.Disconnected -> true
            is BleError.OperationFailed -> error.failure == BleTransportContract.Failure.CONNECT_FAILED
            is BleError.TimedOut -> error.operation == BleTransportContract.Operation.CONNECT
            else -> false
        }

        /** Nearby devices whose advertised code belongs to the account. */
        fun accountDevices(nearby: List<DiscoveredDevice>, accountDeviceUids: List<String>): List<DiscoveredDevice> =
            nearby.filter { device ->
                val code = BleProtocol.deviceCode(device.name)
                // Devices whose name yields no code are left out.
                code != null && BleProtocol.isAccountDevice(code, accountDeviceUids)
            }

        /** The account device, only when exactly one is nearby. */
        fun automaticChoice(nearby: List<DiscoveredDevice>, accountDeviceUids: List<String>): DiscoveredDevice? =
            accountDevices(nearby, accountDeviceUids).singleOrNull()
    }
}
