/*
 * Names each piece of device-related copy, with an optional matching iOS localization key.
 * DeviceText.Localized carries one of these keys. Every DeviceWifiUnlockError subclass is bound to
 * one key and uses the constant's name as its exception message, so renaming a constant also
 * changes that message. Constants that share a key reuse the same copy, as the unlock errors show.
 */
package ai.ralvolia.appcore

/** Keys for device-domain copy; [iosKey] is the matching iOS localization key where one exists. */
enum class DeviceTextKey(val iosKey: String?) {
    /**
     * Constants with a key use a dotted key grouped by area, such as device.release and
     * device.provision.refused; nothing here checks that the literal matches the iOS side.
     */
    RELEASE_CLEAR_CONFIRM("device.release.clear.confirm"),
    RELEASE_OFFLINE_ACKNOWLEDGE_FIRST("device.release.offline.acknowledgeFirst"),
    RELEASE_OFFLINE_NOW_ONLINE("device.release.offline.nowOnline"),
    RELEASE_OFFLINE_ALREADY_STARTED("device.release.offline.alreadyStarted"),
    RELEASE_STATE_CHANGED("device.release.stateChanged"),
    RELEASE_UPDATE_REQUIRED("device.release.updateRequired"),
    RELEASE_OWNER_REQUIRED("device.release.ownerRequired"),
    RELEASE_CONNECTION_ERROR("device.release.connectionError"),
    WIFI_UNLOCK_NOT_OWNER("device.wifi.unlock.notOwner"),
    WIFI_UNLOCK_UNKNOWN_DEVICE("device.wifi.unlock.unknownDevice"),
    WIFI_UNLOCK_OFFLINE("device.wifi.unlock.offline"),
    WIFI_UNLOCK_REFUSED("device.wifi.unlock.refused"),
    /**
     * DeviceWifiUnlockError.OldFirmware also points at this key, so changing its copy changes that
     * error's text too.
     */
    WIFI_LOCKED_MESSAGE("device.wifi.locked.message"),
    WIFI_UNLOCK_UNLINKED("device.wifi.unlock.unlinked"),
    /**
     * DeviceWifiUnlockError.OwnedByAnotherAccount reuses this provisioning key.
     */
    PROVISION_OWNER_REQUIRED("device.provision.ownerRequired"),
    PROVISION_NOT_ACCEPTED("device.provision.notAccepted"),
    PROVISION_ADD_WIFI_CLOSED("device.provision.addWiFiClosed"),
    PROVISION_CONFIRM_ON_DEVICE("device.provision.confirmOnDevice"),
    PROVISION_REFUSED_SERVER_UNREACHABLE("device.provision.refused.serverUnreachable"),
    PROVISION_REFUSED_DEVICE_BUSY("device.provision.refused.deviceBusy"),
    PROVISION_REFUSED_RELEASE_PENDING("device.provision.refused.releasePending"),
    PROVISION_REFUSED_SESSION_INVALID("device.provision.refused.sessionInvalid"),
    PROVISION_REFUSED_OWNER_NOT_CONFIRMED("device.provision.refused.ownerNotConfirmed"),
    PROVISION_REFUSED_BINDING_REFUSED("device.provision.refused.bindingRefused"),
    PROVISION_REFUSED_UNAVAILABLE("device.provision.refused.unavailable"),
    /**
     * From here on iosKey is null, so these progress and status constants have no iOS key and any
     * code reading iosKey must handle null.
     */
    SEARCHING_DEVICES(null),
    NO_DEVICES_FOUND(null),
    DEVICES_FOUND(null),
    CHECKING_DEVICE(null),
    READING_WIFI(null),
    NO_NETWORKS_READ(null),
    CHOOSE_WIFI(null),
    WIFI_LIST_UNAVAILABLE(null),
    CONNECTING_DEVICE(null),
    CONFIRMING_OWNERSHIP(null),
    JOINING_NEW_WIFI(null),
    WIFI_ADDED(null),
    SENT_WAITING_FOR_RECONNECT(null),
    SENT_WAITING_FOR_VERIFY(null),
    SENT_WAITING_FOR_BINDING(null),
    RECONNECTED(null),
    BOUND(null),
    SENDING_WIFI_ONLY(null),
    SESSION_FOR_RECONNECT(null),
    SESSION_FOR_VERIFY(null),
    SESSION_FOR_CLAIM(null),
    SENDING_ACCOUNT_FOR_RECONNECT(null),
    SENDING_ACCOUNT(null),
    DEVICE_ONLINE_BINDING(null),
    BINDING_FAILED(null),
    AWAITING_OWNER_CONFIRMATION(null),
    DEVICE_REJECTED_BINDING(null),
    CLOUD_BINDING_INCOMPLETE(null),
    STATUS_PHONE_CONNECTED(null),
    STATUS_ACCOUNT_RECEIVED(null),
    STATUS_ACCOUNT_CHECKING(null),
    STATUS_CONFIG_RECEIVED(null),
    STATUS_WIFI_CONNECTING(null),
    STATUS_WIFI_CONNECTED(null),
    STATUS_ACCOUNT_FAILED(null),
    STATUS_WIFI_FAILED(null),
    STATUS_WIFI_LOCKED(null),
    STATUS_PROCESSING(null),
    PROVISIONING_INCOMPLETE(null),
    LOGIN_REQUIRED(null),
    NO_DEVICE(null),
    NO_SSID(null),
    CLOUD_TIMEOUT(null),
    WIFI_TIMEOUT(null)
}
