/*
 * Turns server auth error codes and BLE transport and WiFi join failures into Android string
 * resources. authText resolves a code directly to a localized string. It returns null for an
 * unrecognized or absent code, so the caller can choose its own fallback. For rate limiting it
 * picks a seconds or minutes plural from the retry delay. Each stringRes extension only returns a
 * resource id and is a when expression with no else branch. A new constant in the BLE protocol
 * types therefore stops compilation until it is mapped here.
 */
@file:JvmName("ErrorTextKt")

package ai.ralvolia.appcore

import ai.ralvolia.bleprotocol.BleTransportContract
import ai.ralvolia.bleprotocol.WifiJoinFailure

import android.content.res.Resources

/** Localized copy for a stable error [code] sent by the server, or null for an unknown/absent code. */
fun authText(resources: Resources, code: String?, retryAfterSeconds: Int?): String? = when (code) {
    "invalid_credentials" -> resources.getString(R.string.error_auth_invalid_credentials)
    "invalid_code" -> resources.getString(R.string.error_auth_invalid_code)
    "code_expired" -> resources.getString(R.string.error_auth_code_expired)
    "token_revoked" -> resources.getString(R.string.error_auth_token_revoked)
    "email_in_use" -> resources.getString(R.string.error_auth_email_in_use)
    "too_many_attempts" -> resources.getString(R.string.error_auth_too_many_attempts)
    "rate_limited" -> if (retryAfterSeconds != null && retryAfterSeconds > 0) {
        // Under a minute the delay is shown in seconds. For example, 45 picks the plural form for
        // 45 and formats 45 into it.
        if (retryAfterSeconds < 60) {
            resources.getQuantityString(R.plurals.error_auth_rate_limited_seconds, retryAfterSeconds, retryAfterSeconds)
        } else {
            // This rounds up, so the shown wait is never shorter than the real one: 60 gives 1
            // minute, 61 gives 2, 120 gives 2, and 121 gives 3.
            val minutes = (retryAfterSeconds + 59) / 60
            resources.getQuantityString(R.plurals.error_auth_rate_limited_minutes, minutes, minutes)
        }
    } else {
        // A null, zero or negative delay gets the generic message with no count.
        resources.getString(R.string.error_auth_rate_limited)
    }
    "account_disabled" -> resources.getString(R.string.error_auth_account_disabled)
    "password_required" -> resources.getString(R.string.error_auth_password_required)
    "invalid_request" -> resources.getString(R.string.error_auth_invalid_request)
    else -> null
}

/**
 * Resource id naming which BLE step failed, from Bluetooth setup through the WiFi join.
 */
internal fun BleTransportContract.Operation.stringRes(): Int =
    when (this) {
        BleTransportContract.Operation.BLUETOOTH_INIT -> R.string.error_ble_operation_bluetooth_init
        BleTransportContract.Operation.CONNECT -> R.string.error_ble_operation_connect
        BleTransportContract.Operation.DISCOVER -> R.string.error_ble_operation_discover
        BleTransportContract.Operation.SUBSCRIBE -> R.string.error_ble_operation_subscribe
        BleTransportContract.Operation.READ -> R.string.error_ble_operation_read
        BleTransportContract.Operation.WRITE -> R.string.error_ble_operation_write
        BleTransportContract.Operation.MANAGE_WIFI -> R.string.error_ble_operation_manage_wifi
        BleTransportContract.Operation.WIFI_SCAN -> R.string.error_ble_operation_wifi_scan
        BleTransportContract.Operation.JOIN_WIFI -> R.string.error_ble_operation_join_wifi
    }

/**
 * Resource id naming the GATT characteristic involved in the failure.
 */
internal fun BleTransportContract.CharacteristicName.stringRes(): Int =
    when (this) {
        BleTransportContract.CharacteristicName.COMPLETE -> R.string.error_ble_name_complete
        BleTransportContract.CharacteristicName.WIFI_SCAN -> R.string.error_ble_name_wifi_scan
        BleTransportContract.CharacteristicName.WIFI_RESCAN -> R.string.error_ble_name_wifi_rescan
        BleTransportContract.CharacteristicName.WIFI_MANAGE -> R.string.error_ble_name_wifi_manage
        BleTransportContract.CharacteristicName.WIFI_MANAGE_RESULT -> R.string.error_ble_name_wifi_manage_result
        BleTransportContract.CharacteristicName.ACCOUNT_CREDENTIAL -> R.string.error_ble_name_account_credential
        BleTransportContract.CharacteristicName.SSID -> R.string.error_ble_name_ssid
        BleTransportContract.CharacteristicName.PASSWORD -> R.string.error_ble_name_password
        BleTransportContract.CharacteristicName.MANAGE_COMMAND -> R.string.error_ble_name_manage_command
        BleTransportContract.CharacteristicName.WIFI_NAME -> R.string.error_ble_name_wifi_name
        BleTransportContract.CharacteristicName.WIFI_PASSWORD -> R.string.error_ble_name_wifi_password
    }

/**
 * Resource id for the kind of transport failure, separate from the step and characteristic ids
 * above.
 */
internal fun BleTransportContract.Failure.stringRes(): Int =
    when (this) {
        BleTransportContract.Failure.STATUS_SUBSCRIPTION_REFUSED -> R.string.error_ble_status_subscription_refused
        BleTransportContract.Failure.CONNECT_FAILED -> R.string.error_ble_connect_failed
        BleTransportContract.Failure.SCAN_FAILED -> R.string.error_ble_scan_failed
        BleTransportContract.Failure.REQUEST_NOT_ACCEPTED -> R.string.error_ble_request_not_accepted
        BleTransportContract.Failure.STATUS_MTU_TOO_SMALL -> R.string.error_ble_mtu_too_small
    }

/**
 * Resource id for the reason the device gave for a failed WiFi join. UNSPECIFIED maps to the
 * generic join failure text.
 */
internal fun WifiJoinFailure.Known.stringRes(): Int =
    when (this) {
        WifiJoinFailure.Known.WRONG_PASSWORD -> R.string.error_wifi_join_wrong_password
        WifiJoinFailure.Known.NETWORK_NOT_FOUND -> R.string.error_wifi_join_network_not_found
        WifiJoinFailure.Known.WIFI_TIMED_OUT -> R.string.error_wifi_join_timed_out
        WifiJoinFailure.Known.NO_IP_ADDRESS -> R.string.error_wifi_join_no_ip_address
        WifiJoinFailure.Known.SAVED_NETWORKS_FULL -> R.string.error_wifi_saved_full
        // This constant reuses the BLE WiFi-locked copy rather than a join-specific string.
        WifiJoinFailure.Known.ADD_WIFI_CLOSED -> R.string.error_ble_wifi_locked
        WifiJoinFailure.Known.UNSPECIFIED -> R.string.error_wifi_join_failed
    }
