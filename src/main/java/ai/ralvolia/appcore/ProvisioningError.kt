/*
 * Closed set of device provisioning failures, each carrying a DeviceText to show the user. Most
 * wrap a fixed localized key, AddWifiClosed adds the device name as an argument, and DeviceFailed
 * carries the device's own message. Being both an Exception and a DeviceTextError, each case can
 * be thrown and its text displayed from the same object.
 */
package ai.ralvolia.appcore

internal sealed class ProvisioningError(override val text: DeviceText) : Exception(), DeviceTextError {
    constructor(key: DeviceTextKey) : this(DeviceText.Localized(key))

    class LoginRequired : ProvisioningError(DeviceTextKey.LOGIN_REQUIRED)
    class NoSsid : ProvisioningError(DeviceTextKey.NO_SSID)
    class AddWifiClosed(deviceName: String) : ProvisioningError(
        DeviceText.Localized(DeviceTextKey.PROVISION_ADD_WIFI_CLOSED, listOf(deviceName)),
    )
    class BindingNotAccepted : ProvisioningError(DeviceTextKey.PROVISION_NOT_ACCEPTED)
    class WifiTimeout : ProvisioningError(DeviceTextKey.WIFI_TIMEOUT)
    class CloudTimeout : ProvisioningError(DeviceTextKey.CLOUD_TIMEOUT)
    class NoDevice : ProvisioningError(DeviceTextKey.NO_DEVICE)
    class OwnedByAnotherAccount : ProvisioningError(DeviceTextKey.PROVISION_OWNER_REQUIRED)
    /**
     * The device's message is passed through ownerRequiredOr, so ownership complaints share one
     * localized text.
     */
    class DeviceFailed(message: DeviceText) : ProvisioningError(ownerRequiredOr(message))

    companion object {
        // Maps plain device messages about a foreign owner to the localized owner-required text.
        private fun ownerRequiredOr(message: DeviceText): DeviceText =
            if ((message as? DeviceText.Plain)?.text?.contains("another user", ignoreCase = true) == true ||
                (message as? DeviceText.Plain)?.text?.contains("original owner", ignoreCase = true) == true
            ) {
                // For example, a Plain text "bound to Another User" matches case-insensitively and
                // is replaced; Localized messages never match, because the cast gives null.
                DeviceText.Localized(DeviceTextKey.PROVISION_OWNER_REQUIRED)
            } else {
                message
            }
    }
}
