/*
 * Turns device text values into displayed strings. A DeviceText is either returned as its plain
 * text or resolved through its key's string resource, with its args filled into that resource's
 * format placeholders. The key-to-resource table is an exhaustive mapping in which each
 * DeviceTextKey names one string resource. Most of those resources come from this module, and one
 * comes from appcore's. Resolving text needs a composition, so it can only run inside composable
 * code.
 */
package ai.ralvolia.feature.devices

import ai.ralvolia.appcore.DeviceText
import ai.ralvolia.appcore.DeviceTextKey
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

/**
 * Must be called from a composable, because stringResource reads the current resources from the
 * composition. Plain text is returned exactly as stored, with no formatting applied.
 */
@Composable
fun DeviceText.resolve(): String =
    when (this) {
        is DeviceText.Plain -> text
        is DeviceText.Localized -> stringResource(key.stringRes(), *args.toTypedArray())
    }

/**
 * Maps each key to its string resource id. The when is an expression with no else branch, so a key
 * added to DeviceTextKey without a branch here stops compilation instead of failing at runtime.
 * Unqualified R is this package's generated resource class.
 */
fun DeviceTextKey.stringRes(): Int = when (this) {
    DeviceTextKey.RELEASE_CLEAR_CONFIRM -> R.string.devices_release_clear_confirm
    DeviceTextKey.RELEASE_OFFLINE_ACKNOWLEDGE_FIRST -> R.string.devices_release_offline_acknowledge_first
    DeviceTextKey.RELEASE_OFFLINE_NOW_ONLINE -> R.string.devices_release_offline_now_online
    DeviceTextKey.RELEASE_OFFLINE_ALREADY_STARTED -> R.string.devices_release_offline_already_started
    DeviceTextKey.RELEASE_STATE_CHANGED -> R.string.devices_release_state_changed
    DeviceTextKey.RELEASE_UPDATE_REQUIRED -> R.string.devices_release_update_required
    DeviceTextKey.RELEASE_OWNER_REQUIRED -> R.string.devices_release_owner_required
    DeviceTextKey.RELEASE_CONNECTION_ERROR -> R.string.devices_release_connection_error
    DeviceTextKey.WIFI_UNLOCK_NOT_OWNER -> R.string.devices_wifi_unlock_not_owner
    DeviceTextKey.WIFI_UNLOCK_UNKNOWN_DEVICE -> R.string.devices_wifi_unlock_unknown_device
    DeviceTextKey.WIFI_UNLOCK_OFFLINE -> R.string.devices_wifi_unlock_offline
    DeviceTextKey.WIFI_UNLOCK_REFUSED -> R.string.devices_wifi_unlock_refused
    DeviceTextKey.WIFI_LOCKED_MESSAGE -> R.string.devices_wifi_locked_message
    DeviceTextKey.WIFI_UNLOCK_UNLINKED -> R.string.devices_wifi_unlock_unlinked
    DeviceTextKey.PROVISION_OWNER_REQUIRED -> R.string.devices_provision_owner_required
    DeviceTextKey.PROVISION_NOT_ACCEPTED -> R.string.devices_provision_not_accepted
    DeviceTextKey.PROVISION_ADD_WIFI_CLOSED -> R.string.devices_provision_add_wifi_closed
    DeviceTextKey.PROVISION_CONFIRM_ON_DEVICE -> R.string.devices_provision_confirm_on_device
    DeviceTextKey.PROVISION_REFUSED_SERVER_UNREACHABLE -> R.string.devices_provision_refused_server_unreachable
    DeviceTextKey.PROVISION_REFUSED_DEVICE_BUSY -> R.string.devices_provision_refused_device_busy
    DeviceTextKey.PROVISION_REFUSED_RELEASE_PENDING -> R.string.devices_provision_refused_release_pending
    DeviceTextKey.PROVISION_REFUSED_SESSION_INVALID -> R.string.devices_provision_refused_session_invalid
    DeviceTextKey.PROVISION_REFUSED_OWNER_NOT_CONFIRMED -> R.string.devices_provision_refused_owner_not_confirmed
    DeviceTextKey.PROVISION_REFUSED_BINDING_REFUSED -> R.string.devices_provision_refused_binding_refused
    DeviceTextKey.PROVISION_REFUSED_UNAVAILABLE -> R.string.devices_provision_refused_unavailable
    // From here on the resource names use the devices_text_ prefix, unlike the devices_release_,
    // devices_wifi_ and devices_provision_ names above.
    DeviceTextKey.SEARCHING_DEVICES -> R.string.devices_text_searching_devices
    DeviceTextKey.NO_DEVICES_FOUND -> R.string.devices_text_no_devices_found
    DeviceTextKey.DEVICES_FOUND -> R.string.devices_text_devices_found
    DeviceTextKey.CHECKING_DEVICE -> R.string.devices_text_checking_device
    DeviceTextKey.READING_WIFI -> R.string.devices_text_reading_wifi
    DeviceTextKey.NO_NETWORKS_READ -> R.string.devices_text_no_networks_read
    DeviceTextKey.CHOOSE_WIFI -> R.string.devices_text_choose_wifi
    DeviceTextKey.WIFI_LIST_UNAVAILABLE -> R.string.devices_text_wifi_list_unavailable
    DeviceTextKey.CONNECTING_DEVICE -> R.string.devices_text_connecting_device
    DeviceTextKey.CONFIRMING_OWNERSHIP -> R.string.devices_text_confirming_ownership
    DeviceTextKey.JOINING_NEW_WIFI -> R.string.devices_text_joining_new_wifi
    DeviceTextKey.WIFI_ADDED -> R.string.devices_text_wifi_added
    DeviceTextKey.SENT_WAITING_FOR_RECONNECT -> R.string.devices_text_sent_waiting_for_reconnect
    DeviceTextKey.SENT_WAITING_FOR_VERIFY -> R.string.devices_text_sent_waiting_for_verify
    DeviceTextKey.SENT_WAITING_FOR_BINDING -> R.string.devices_text_sent_waiting_for_binding
    DeviceTextKey.RECONNECTED -> R.string.devices_text_reconnected
    DeviceTextKey.BOUND -> R.string.devices_text_bound
    DeviceTextKey.SENDING_WIFI_ONLY -> R.string.devices_text_sending_wifi_only
    DeviceTextKey.SESSION_FOR_RECONNECT -> R.string.devices_text_session_for_reconnect
    DeviceTextKey.SESSION_FOR_VERIFY -> R.string.devices_text_session_for_verify
    DeviceTextKey.SESSION_FOR_CLAIM -> R.string.devices_text_session_for_claim
    DeviceTextKey.SENDING_ACCOUNT_FOR_RECONNECT -> R.string.devices_text_sending_account_for_reconnect
    DeviceTextKey.SENDING_ACCOUNT -> R.string.devices_text_sending_account
    DeviceTextKey.DEVICE_ONLINE_BINDING -> R.string.devices_text_device_online_binding
    DeviceTextKey.BINDING_FAILED -> R.string.devices_text_binding_failed
    DeviceTextKey.AWAITING_OWNER_CONFIRMATION -> R.string.devices_text_awaiting_owner_confirmation
    DeviceTextKey.DEVICE_REJECTED_BINDING -> R.string.devices_text_device_rejected_binding
    DeviceTextKey.CLOUD_BINDING_INCOMPLETE -> R.string.devices_text_cloud_binding_incomplete
    DeviceTextKey.STATUS_PHONE_CONNECTED -> R.string.devices_text_status_phone_connected
    DeviceTextKey.STATUS_ACCOUNT_RECEIVED -> R.string.devices_text_status_account_received
    DeviceTextKey.STATUS_ACCOUNT_CHECKING -> R.string.devices_text_status_account_checking
    DeviceTextKey.STATUS_CONFIG_RECEIVED -> R.string.devices_text_status_config_received
    DeviceTextKey.STATUS_WIFI_CONNECTING -> R.string.devices_text_status_wifi_connecting
    DeviceTextKey.STATUS_WIFI_CONNECTED -> R.string.devices_text_status_wifi_connected
    DeviceTextKey.STATUS_ACCOUNT_FAILED -> R.string.devices_text_status_account_failed
    // The only branch that resolves from appcore's resources, through the fully qualified
    // ai.ralvolia.appcore.R, instead of from this module's own. Its resource name does not follow
    // the devices_text_ pattern, so renaming or moving error_wifi_join_failed in appcore changes
    // or breaks what this key shows.
    DeviceTextKey.STATUS_WIFI_FAILED -> ai.ralvolia.appcore.R.string.error_wifi_join_failed
    DeviceTextKey.STATUS_WIFI_LOCKED -> R.string.devices_text_status_wifi_locked
    DeviceTextKey.STATUS_PROCESSING -> R.string.devices_text_status_processing
    DeviceTextKey.PROVISIONING_INCOMPLETE -> R.string.devices_text_provisioning_incomplete
    DeviceTextKey.LOGIN_REQUIRED -> R.string.devices_text_login_required
    DeviceTextKey.NO_DEVICE -> R.string.devices_text_no_device
    DeviceTextKey.NO_SSID -> R.string.devices_text_no_ssid
    DeviceTextKey.CLOUD_TIMEOUT -> R.string.devices_text_cloud_timeout
    DeviceTextKey.WIFI_TIMEOUT -> R.string.devices_text_wifi_timeout
}
