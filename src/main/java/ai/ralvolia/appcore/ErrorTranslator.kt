/*
 * Turns errors from the network and BLE layers into localized messages, looking up strings in the
 * app's chosen language rather than the context's own locale. Each call to of first builds or
 * reuses a Resources for the current language. It then checks the schedule read-only case and
 * after that dispatches on the error's sealed type. Any other throwable falls back to its own
 * message. The resource cache is the only shared state, and it is rebuilt whenever the locale list
 * changes.
 */
package ai.ralvolia.appcore

import ai.ralvolia.bleprotocol.BleError
import ai.ralvolia.bleprotocol.WifiJoinFailure
import ai.ralvolia.bleprotocol.WifiManagementError
import ai.ralvolia.bleprotocol.WifiOwnerUnlockError
import ai.ralvolia.network.ApiError
import ai.ralvolia.network.endpoints.isScheduleReadOnly

import android.content.Context
import android.content.res.Configuration
import android.content.res.Resources
import android.os.LocaleList

import java.util.Locale

/**
 * Localizes typed [Throwable]s from the networking and BLE layers into user-facing strings.
 */
class ErrorTranslator(
    private val context: Context,
    private val language: () -> AppLanguage,
) : ErrorText {
    override fun of(error: Throwable): String {
        // Resolved on every call, so a language change takes effect on the next message without
        // creating a new translator.
        val resources = resources()
        // Checked before the type dispatch, so this message wins over any branch below that would
        // also match the same error.
        if (error.isScheduleReadOnly()) {
            return resources.getString(R.string.error_schedule_read_only)
        }
        // Unauthorized and Server prefer the authText result, then the server's own message, then
        // a generic string, and Http also prefers the server message. GattStatus shows the status
        // as at least two uppercase hex digits, so 5 becomes 05 and 133 becomes 85.
        // WifiOwnerUnlockError.Unsupported reuses the Wi-Fi locked text. Other throwables use
        // their message, or toString when the message is null.
        return when (error) {
            is ApiError -> when (error) {
                is ApiError.InvalidUrl -> resources.getString(R.string.error_invalid_url)
                is ApiError.InvalidResponse -> resources.getString(R.string.error_invalid_response)
                is ApiError.Unauthorized -> authText(resources, error.code, null)
                    ?: error.serverMessage
                    ?: resources.getString(R.string.error_unauthorized)
                is ApiError.Server -> authText(
                    resources,
                    error.code,
                    error.retryAfterSeconds,
                ) ?: error.serverMessage ?: resources.getString(R.string.error_request_failed, error.status)
                is ApiError.Http -> error.serverMessage ?: if (error.directUpload) {
                    // Direct uploads get their own wording but take the same HTTP status argument.
                    resources.getString(R.string.error_direct_upload_failed, error.status)
                } else {
                    resources.getString(R.string.error_request_failed, error.status)
                }
                is ApiError.Decoding -> resources.getString(R.string.error_decoding, error.detail)
                is ApiError.TimedOut -> resources.getString(R.string.error_timed_out)
                is ApiError.Transport -> error.detail
            }
            is BleError -> when (error) {
                is BleError.BluetoothUnavailable -> resources.getString(R.string.error_ble_unavailable)
                is BleError.BluetoothUnauthorized -> resources.getString(R.string.error_ble_unauthorized)
                is BleError.PoweredOff -> resources.getString(R.string.error_ble_powered_off)
                is BleError.LocationServicesOff -> resources.getString(R.string.error_ble_location_off)
                is BleError.TimedOut -> resources.getString(
                    R.string.error_ble_timed_out,
                    resources.getString(error.operation.stringRes()),
                )
                is BleError.DeviceUnavailable -> resources.getString(R.string.error_ble_device_unavailable)
                is BleError.Disconnected -> resources.getString(R.string.error_ble_disconnected)
                is BleError.ServiceMissing -> resources.getString(R.string.error_ble_service_missing)
                is BleError.CharacteristicMissing -> resources.getString(
                    R.string.error_ble_characteristic_missing,
                    resources.getString(error.name.stringRes()),
                )
                is BleError.InvalidWifiResponse -> resources.getString(R.string.error_ble_invalid_wifi_response)
                is BleError.WifiRescanUnsupported -> resources.getString(R.string.error_ble_rescan_unsupported)
                is BleError.WifiScanFailed -> resources.getString(R.string.error_ble_wifi_scan_failed)
                is BleError.ValueTooLong -> resources.getString(
                    R.string.error_ble_value_too_long,
                    resources.getString(error.name.stringRes()),
                )
                is BleError.OperationFailed -> resources.getString(error.failure.stringRes())
                is BleError.WifiJoinFailed -> when (val failure = error.failure) {
                    is WifiJoinFailure.Known -> resources.getString(failure.stringRes())
                    is WifiJoinFailure.Other -> failure.detail
                }
                is BleError.WifiLocked -> resources.getString(R.string.error_ble_wifi_locked)
                is BleError.GattStatus -> resources.getString(
                    R.string.error_ble_gatt_status,
                    error.status.toString(16).uppercase(Locale.ROOT).padStart(2, '0'),
                )
            }
            is WifiManagementError -> resources.getString(
                when (error) {
                    is WifiManagementError.InvalidInput -> R.string.error_wifi_manage_invalid_input
                    is WifiManagementError.InvalidResponse -> R.string.error_wifi_manage_invalid_response
                    is WifiManagementError.NotFound -> R.string.error_wifi_manage_not_found
                    is WifiManagementError.FullOrInvalid -> R.string.error_wifi_manage_full_or_invalid
                    is WifiManagementError.Full -> R.string.error_wifi_saved_full
                    is WifiManagementError.StorageFailed -> R.string.error_wifi_manage_storage_failed
                    is WifiManagementError.Unavailable -> R.string.error_wifi_manage_unavailable
                },
            )
            is WifiOwnerUnlockError -> resources.getString(
                when (error) {
                    is WifiOwnerUnlockError.Unsupported -> R.string.error_ble_wifi_locked
                    is WifiOwnerUnlockError.Refused -> R.string.error_wifi_unlock_refused
                    is WifiOwnerUnlockError.InvalidProof -> R.string.error_wifi_unlock_invalid_proof
                },
            )
            else -> error.message ?: error.toString()
        }
    }

    /**
     * Single-entry cache of the last resolved locales and their Resources, held as one Pair
     * reference so a reader never sees locales from one build paired with resources from another.
     */
    @Volatile
    private var cached: Pair<LocaleList, Resources>? = null

    private fun resources(): Resources {
        // A null language tag means follow the device, so the system locale list is used rather
        // than any locale the app context may carry.
        val locales = language().languageTag?.let(LocaleList::forLanguageTags)
            ?: Resources.getSystem().configuration.locales
        // The cached Resources are reused only when the locale list is equal. Two threads that
        // miss at once may both build Resources, and the last write wins, which only costs a
        // redundant build.
        cached?.let { (cachedLocales, resources) ->
            if (cachedLocales == locales) return resources
        }
        // Copies the app's configuration so density, orientation and other settings stay the same
        // and only the locales change.
        val configuration = Configuration(context.resources.configuration).apply {
            setLocales(locales)
        }
        // createConfigurationContext returns a separate context whose resources look up strings
        // for these locales, leaving the app's own context unchanged.
        return context.createConfigurationContext(configuration).resources.also {
            cached = locales to it
        }
    }
}
