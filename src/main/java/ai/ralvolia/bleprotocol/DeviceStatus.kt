package ai.ralvolia.bleprotocol

/**
 * Absent optional fields stay null, and provisioningRole treats a null bound or reconnect as
 * false. An account_rejected status without a reason still yields a refusal, but an account_failed
 * status without one yields none.
 */
data class DeviceStatus(
    val code: String,
    val detail: String,
    val raw: String,
    val bound: Boolean? = null,
    val device: String? = null,
    val reconnect: Boolean? = null,
    val reason: String? = null,
    val status: String? = null,
) {
    /** Typed refusal decoded from the account state codes. */
    val accountRefusal: AccountRefusal? get() = when (code) {
        "account_rejected" -> AccountRefusal.from(reason ?: "device_refused")
        "account_failed" -> reason?.let(AccountRefusal::from)
        else -> null
    }

    /** Typed join-failure decoding of [detail]. */
    val wifiFailure: WifiJoinFailure get() = WifiJoinFailure.from(detail)

    companion object {
        fun provisioningRole(status: DeviceStatus?): ProvisioningRole = when {
            status == null -> ProvisioningRole.CLAIM
            status.code != "phone_connected" -> ProvisioningRole.CLAIM
            status.bound != true -> ProvisioningRole.CLAIM
            // Reconnect is checked before WIFI_ONLY, so a bound device with reconnect true never
            // gets WIFI_ONLY or VERIFY.
            status.reconnect == true -> ProvisioningRole.RECONNECT
            else -> ProvisioningRole.WIFI_ONLY
        }

        /** Context-aware role: a bound device whose 8-character UID the account does
         *  not list gets VERIFY instead of WIFI_ONLY. Without a list, or for any other
         *  role, the status-only [provisioningRole] is returned. */
        fun provisioningRole(status: DeviceStatus?, accountDeviceUids: List<String>?): ProvisioningRole {
            val role = provisioningRole(status)
            val device = status?.device
            // Only WIFI_ONLY can become VERIFY. A null device or a device that is not 8 characters
            // keeps the status-only role.
            if (role != ProvisioningRole.WIFI_ONLY
                || accountDeviceUids == null || device?.length != 8
            ) return role
            return if (BleProtocol.isAccountDevice(device, accountDeviceUids)) {
                ProvisioningRole.WIFI_ONLY
            } else {
                ProvisioningRole.VERIFY
            }
        }
    }
}
