/*
 * Holds the timeouts, poll intervals, MTU sizes and GATT status codes shared by the BLE
 * transports, plus pure helpers that turn raw statuses and device replies into BleError values or
 * yes/no answers. Adverts pass through discoveryName to filter them, mergeDiscovery to keep one
 * entry per device, and sortDiscoveries to order them. Outgoing values are sized with
 * maxWriteLength and checked by checkWifiCredentialLengths. Write results are mapped by
 * writeFailure or ownerUnlockWriteFailure, and add-Wi-Fi results by addWifiFailure. The object
 * keeps no mutable state, so the helpers can be called in any order.
 */
package ai.ralvolia.bleprotocol

import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.Duration.Companion.seconds

/** Platform-neutral BLE transport behavior. */
object BleTransportContract {
    enum class CharacteristicName {
        COMPLETE,
        WIFI_SCAN,
        WIFI_RESCAN,
        WIFI_MANAGE,
        WIFI_MANAGE_RESULT,
        ACCOUNT_CREDENTIAL,
        SSID,
        PASSWORD,
        MANAGE_COMMAND,
        WIFI_NAME,
        WIFI_PASSWORD,
    }

    enum class Operation {
        BLUETOOTH_INIT,
        CONNECT,
        DISCOVER,
        SUBSCRIBE,
        READ,
        WRITE,
        MANAGE_WIFI,
        WIFI_SCAN,
        JOIN_WIFI,
    }

    enum class Failure {
        STATUS_SUBSCRIPTION_REFUSED,
        CONNECT_FAILED,
        SCAN_FAILED,
        REQUEST_NOT_ACCEPTED,
        STATUS_MTU_TOO_SMALL,
    }

    val SCAN_DURATION = 7.seconds
    val MIN_SCAN_DURATION = 1.seconds
    val POWER_ON_TIMEOUT = 10.seconds
    val CONNECT_TIMEOUT = 12.seconds
    val DISCOVER_TIMEOUT = 10.seconds
    val SUBSCRIBE_TIMEOUT = 5.seconds
    val READ_TIMEOUT = 10.seconds
    val WRITE_TIMEOUT = 8.seconds
    val PHONE_STATUS_POLL = 100.milliseconds
    const val PHONE_STATUS_POLLS = 10
    val TOKEN_CHUNK_GAP = 50.milliseconds
    val SSID_PASSWORD_GAP = 100.milliseconds
    val MANAGE_DEADLINE = 15.seconds
    val MANAGE_POLL = 300.milliseconds
    /** Android's generic GATT internal error. */
    const val ANDROID_GATT_INTERNAL_ERROR = 129
    val OWNER_UNLOCK_REPLY_DEADLINE = 5.seconds
    val OWNER_UNLOCK_POLL = 200.milliseconds
    val SCAN_SESSION_DEADLINE = 60.seconds
    val SCAN_SUBMIT_SETTLE = 1.seconds
    val SCAN_PAGE_POLL = 500.milliseconds
    val SCAN_RECONNECT_BACKOFF = 500.milliseconds
    val ADD_WIFI_DEADLINE = 60.seconds
    val ADD_WIFI_POLL = 200.milliseconds
    const val GATT_SUCCESS = 0
    const val ATT_INSUFFICIENT_AUTHORIZATION = 8
    const val ATT_HEADER_LENGTH = 3
    const val DEFAULT_ATT_MTU = 23
    const val REQUESTED_MTU = 247
    /**
     * Equals STATUS_MAX_LENGTH plus ATT_HEADER_LENGTH (191 + 3 = 194), so a status value of full
     * length fits in one ATT payload.
     */
    const val MIN_STATUS_MTU = 194
    const val STATUS_MAX_LENGTH = 191

    val ADD_WIFI_LINK_LOST_SETTLE = 3.seconds

    val CLOSING_WAIT = 3.seconds
    val CLOSING_POLL = 50.milliseconds
    /**
     * These are the codes addWifiFailure distinguishes; wifi_failed falls to its else branch.
     */
    val ADD_WIFI_TERMINAL_CODES = setOf("wifi_connected", "wifi_failed", "wifi_locked")
    val DISCOVERED_CHARACTERISTICS = listOf(
        BleProtocol.SCAN_UUID,
        BleProtocol.SCAN_SESSION_UUID,
        BleProtocol.SSID_UUID,
        BleProtocol.PASSWORD_UUID,
        BleProtocol.STATUS_UUID,
        BleProtocol.TOKEN_UUID,
        BleProtocol.MANAGE_UUID,
        BleProtocol.MANAGE_RESULT_UUID,
    )
    /**
     * This is a subset of DISCOVERED_CHARACTERISTICS.
     */
    val REQUIRED_CHARACTERISTICS = setOf(
        BleProtocol.SSID_UUID,
        BleProtocol.PASSWORD_UUID,
        BleProtocol.TOKEN_UUID,
    )

    /**
     * An MTU below 23 is raised to 23 before the 3-byte header is removed. For example, 247 gives
     * 244 and 10 gives 20, and either result is then capped at SAFE_WRITE_CEILING.
     */
    fun maxWriteLength(negotiatedMtu: Int): Int =
        minOf(BleProtocol.SAFE_WRITE_CEILING, negotiatedMtu.coerceAtLeast(DEFAULT_ATT_MTU) - ATT_HEADER_LENGTH)

    /**
     * A null result means success. Status 129 is reported as a locked device rather than as a raw
     * GATT status.
     */
    fun writeFailure(status: Int): BleError? = when (status) {
        GATT_SUCCESS -> null
        ANDROID_GATT_INTERNAL_ERROR -> BleError.WifiLocked()
        else -> BleError.GattStatus(status)
    }

    /**
     * This covers both a WifiLocked error, which writeFailure produces for status 129, and a raw
     * ATT insufficient-authorization status of 8.
     */
    fun isLockedRefusal(error: Throwable): Boolean =
        error is BleError.WifiLocked ||
            (error is BleError.GattStatus && error.status == ATT_INSUFFICIENT_AUTHORIZATION)

    /**
     * Unlike writeFailure, any other nonzero status becomes an owner-unlock refusal instead of a
     * GattStatus.
     */
    fun ownerUnlockWriteFailure(status: Int): BleProtocolException? = when (status) {
        GATT_SUCCESS -> null
        ANDROID_GATT_INTERNAL_ERROR -> BleError.WifiLocked()
        else -> WifiOwnerUnlockError.Refused()
    }

    fun canCarryStatus(negotiatedMtu: Int): Boolean =
        negotiatedMtu >= MIN_STATUS_MTU

    /**
     * This checks the same two statuses as isLockedRefusal, but on the raw code.
     */
    fun isLockedGattStatus(status: Int): Boolean =
        status == ANDROID_GATT_INTERNAL_ERROR ||
            status == ATT_INSUFFICIENT_AUTHORIZATION

    @Throws(BleError.ValueTooLong::class)
    fun checkWifiCredentialLengths(ssid: String, password: String, maxWriteLength: Int) {
        // Lengths are UTF-8 byte counts, not character counts. The SSID is checked first, so when
        // both values are too long only WIFI_NAME is reported.
        if (ssid.encodeToByteArray().size > maxWriteLength) {
            throw BleError.ValueTooLong(CharacteristicName.WIFI_NAME)
        }
        if (password.encodeToByteArray().size > maxWriteLength) {
            throw BleError.ValueTooLong(CharacteristicName.WIFI_PASSWORD)
        }
    }

    fun discoveryName(
        advertisedName: String?,
        manufacturerPayload: ByteArray?,
        includeBound: Boolean,
    ): String? {
        // A device without an advertised name is never listed.
        val name = advertisedName ?: return null
        if (!BleProtocol.isRalvoliaProvisioningName(name)) return null
        if (!includeBound) {
            // Unless bound devices are wanted, a manufacturer mode of 0 excludes the device.
            val mode = BleProtocol.manufacturerModeFromAndroidPayload(manufacturerPayload)
            if (mode == 0) return null
        }
        return name.trim()
    }

    fun mergeDiscovery(
        existing: DiscoveredDevice?,
        id: String,
        name: String,
        rssi: Int,
    ): DiscoveredDevice =
        DiscoveredDevice(id, name, maxOf(existing?.rssi ?: rssi, rssi))

    /**
     * The strongest signal comes first; equal RSSI values fall back to the nameOrder comparison.
     */
    fun sortDiscoveries(devices: Collection<DiscoveredDevice>): List<DiscoveredDevice> {
        val names = nameOrder()
        return devices.sortedWith(
            compareByDescending<DiscoveredDevice> { it.rssi }
                .thenComparator { a, b -> names.compare(a.name, b.name) },
        )
    }

    /**
     * Any code other than wifi_connected or wifi_locked, including unknown ones, becomes
     * WifiJoinFailed.
     */
    fun addWifiFailure(status: DeviceStatus): BleError? =
        when (status.code) {
            "wifi_connected" -> null
            "wifi_locked" -> BleError.WifiLocked()
            else -> BleError.WifiJoinFailed(status.wifiFailure)
        }

    /** True when the saved profile with this SSID is the device's current one. */
    fun savedListShowsJoined(snapshot: SavedWifiSnapshot, ssid: String): Boolean {
        // Only the first profile with a matching SSID is compared; if none matches, the result is
        // false.
        val current = snapshot.profiles.firstOrNull { it.ssid == ssid } ?: return false
        return snapshot.currentId == current.id
    }
}
