package ai.ralvolia.bleprotocol

/**
 * VERIFY only comes from the provisioningRole overload that takes an account UID list.
 */
enum class ProvisioningRole {
    /** Not a bound phone connection. */
    CLAIM,
    /** Bound with a pending reconnect. */
    RECONNECT,
    /** Bound, no reconnect pending. */
    WIFI_ONLY,
    /** Bound, no reconnect pending, but the account does not list the device. */
    VERIFY,
}
