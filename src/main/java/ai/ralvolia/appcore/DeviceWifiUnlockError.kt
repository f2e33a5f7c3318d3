/*
 * Each subclass fixes one DeviceTextKey, and its text is a Localized value with that key and no
 * arguments, so deviceText shows the localized copy rather than a raw message. The exception
 * message is the key's enum name, and two errors are equal when they are the same subclass.
 */
package ai.ralvolia.appcore

/**
 * Failures of the in-app "Add WiFi" unlock, each carrying the localized key of its
 * user-visible reason.
 */
sealed class DeviceWifiUnlockError(val key: DeviceTextKey) : Exception(key.name), DeviceTextError {
    class NotOwner : DeviceWifiUnlockError(DeviceTextKey.WIFI_UNLOCK_NOT_OWNER)
    class OwnedByAnotherAccount : DeviceWifiUnlockError(DeviceTextKey.PROVISION_OWNER_REQUIRED)
    class UnknownDevice : DeviceWifiUnlockError(DeviceTextKey.WIFI_UNLOCK_UNKNOWN_DEVICE)
    class Unlinked : DeviceWifiUnlockError(DeviceTextKey.WIFI_UNLOCK_UNLINKED)
    class ServerUnreachable : DeviceWifiUnlockError(DeviceTextKey.WIFI_UNLOCK_OFFLINE)
    class DeviceRefused : DeviceWifiUnlockError(DeviceTextKey.WIFI_UNLOCK_REFUSED)
    /** Reuses the WiFi-locked message copy. */
    class OldFirmware : DeviceWifiUnlockError(DeviceTextKey.WIFI_LOCKED_MESSAGE)

    override val text: DeviceText
        get() = DeviceText.Localized(key)

    /**
     * Instances hold no state of their own, so comparing runtime classes is enough, and hashCode
     * follows the same rule.
     */
    override fun equals(other: Any?) = other != null && other.javaClass == javaClass

    override fun hashCode() = javaClass.hashCode()

    override fun toString() = "DeviceWifiUnlockError.${javaClass.simpleName}"
}
