/*
 * Holds the shared BLE provisioning contract: GATT UUIDs, checks on advertised names and
 * manufacturer data, chunking of token writes, and decoding of device replies. A caller recognises
 * a device from its name or manufacturer bytes and takes its hex code from the name. It then
 * splits a token into flagged write chunks and decodes the Wi-Fi list and status notifications.
 * Both decoders first go through decodeUtf8OrNull and BleJson. Status decoding tries JSON first
 * and falls back to "code:detail" text, and both paths normalise the code the same way. No mutable
 * state is kept.
 */
package ai.ralvolia.bleprotocol

import java.nio.charset.CharacterCodingException
import java.text.Collator
import java.util.Locale
import java.util.UUID
import kotlin.math.max
import kotlin.math.min
import kotlinx.serialization.Serializable
import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.Json

/** JSON settings for the wire contracts: unknown keys are ignored, null optionals are omitted. */
val BleJson = Json {
    ignoreUnknownKeys = true
    explicitNulls = false
}

/** Device-name comparator: collation in the default locale at secondary strength, so case is ignored. */
fun nameOrder(): Comparator<String> = Collator.getInstance(Locale.getDefault()).apply {
    // At secondary strength, accents still affect the order.
    strength = Collator.SECONDARY
}.let { collator -> Comparator(collator::compare) }

/** Strict UTF-8 decoding; returns null for malformed input. */
fun ByteArray.decodeUtf8OrNull(): String? = try {
    decodeToString(throwOnInvalidSequence = true)
} catch (_: CharacterCodingException) {
    null
}

/**
 * Ralvolia's shared BLE provisioning contract.
 */
object BleProtocol {
    /**
     * The characteristic UUIDs below are numbered under the FE59 prefix.
     */
    val SERVICE_UUID: UUID = UUID.fromString("0000FE59-0000-1000-8000-00805F9B34FB")
    val SCAN_UUID: UUID = UUID.fromString("FE590001-0000-1000-8000-00805F9B34FB")
    val SSID_UUID: UUID = UUID.fromString("FE590002-0000-1000-8000-00805F9B34FB")
    val PASSWORD_UUID: UUID = UUID.fromString("FE590003-0000-1000-8000-00805F9B34FB")
    val STATUS_UUID: UUID = UUID.fromString("FE590004-0000-1000-8000-00805F9B34FB")
    val TOKEN_UUID: UUID = UUID.fromString("FE590005-0000-1000-8000-00805F9B34FB")
    val SCAN_SESSION_UUID: UUID = UUID.fromString("FE590008-0000-1000-8000-00805F9B34FB")
    val MANAGE_UUID: UUID = UUID.fromString("FE590009-0000-1000-8000-00805F9B34FB")
    val MANAGE_RESULT_UUID: UUID = UUID.fromString("FE59000A-0000-1000-8000-00805F9B34FB")

    /**
     * manufacturerMode expects the first two data bytes to be 0xFF 0xFF, which is this id in
     * little-endian order.
     */
    const val MANUFACTURER_COMPANY_ID = 0xFFFF
    /**
     * This caps a token chunk at 181 bytes including its one flag byte.
     */
    const val SAFE_WRITE_CEILING = 181
    const val LOCKED_ATT_ERROR = 0x81

    private const val NAME_PREFIX = "ralvolia-"
    private const val ACCOUNT_UID_PREFIX = "ralvolia-sf-"
    private const val WIFI_ONLY_CREDENTIAL_JSON = "{\"v\":1,\"kind\":\"loxovi_wifi\"}"

    /**
     * Each read encodes a new array, so a caller that changes the bytes does not affect later
     * reads.
     */
    val wifiOnlyCredential: ByteArray
        get() = WIFI_ONLY_CREDENTIAL_JSON.encodeToByteArray()

    /**
     * Trims and lowercases first, so " Ralvolia-AB12 " matches. A null name returns false.
     */
    fun isRalvoliaProvisioningName(advertisedName: String?): Boolean {
        val normalized = advertisedName
            ?.trim()
            ?.lowercase(Locale.ROOT)
            ?: return false
        return normalized == "ralvolia" || normalized.startsWith(NAME_PREFIX)
    }

    /**
     * The prefix is checked case-insensitively and the code is uppercased. "ralvolia-ab12cd34"
     * gives "AB12CD34". "ralvolia-abc" (3 chars) and "ralvolia-GHIJ" (not hex) both give null.
     */
    fun deviceCode(fromName: String): String? {
        val trimmed = fromName.trim()
        if (!trimmed.lowercase(Locale.ROOT).startsWith(NAME_PREFIX)) return null

        val code = trimmed.drop(NAME_PREFIX.length).uppercase(Locale.ROOT)
        if (code.length != 4 && code.length != 8) return null
        return code.takeIf { raw ->
            raw.all { char -> char in '0'..'9' || char in 'A'..'F' }
        }
    }

    /**
     * Only 8-character codes can match. Code "AB12CD34" matches any uid starting with
     * "ralvolia-sf-ab12cd34", ignoring case.
     */
    fun isAccountDevice(code: String, accountDeviceUids: List<String>): Boolean {
        if (code.length != 8) return false
        val expectedPrefix = "$ACCOUNT_UID_PREFIX${code.lowercase(Locale.ROOT)}"
        return accountDeviceUids.any { uid ->
            uid.lowercase(Locale.ROOT).startsWith(expectedPrefix)
        }
    }

    /**
     * Each chunk is a flag byte followed by payload bytes, and the flag is 1 only on the last
     * chunk. The payload per chunk is the write length clamped to 2..181, minus 1. With 300 bytes
     * and maximumWriteLength 512, that gives 180 bytes per chunk: a 0-flagged chunk of 180 bytes,
     * then a 1-flagged chunk of 120.
     */
    fun tokenChunks(payload: ByteArray, maximumWriteLength: Int): List<ByteArray> {
        val chunkSize = max(2, min(SAFE_WRITE_CEILING, maximumWriteLength)) - 1
        // An empty payload still sends one final-flag chunk, so the device sees an end marker.
        if (payload.isEmpty()) return listOf(byteArrayOf(1))
        return buildList {
            var start = 0
            while (start < payload.size) {
                val end = min(start + chunkSize, payload.size)
                add(byteArrayOf(if (end == payload.size) 1 else 0) + payload.copyOfRange(start, end))
                start = end
            }
        }
    }

    /**
     * JSON form of a device status notification; only `code` is required.
     */
    @Serializable
    private class StatusPayload(
        val code: String,
        val detail: String? = null,
        val bound: Boolean? = null,
        val device: String? = null,
        val reconnect: Boolean? = null,
        val reason: String? = null,
        val status: String? = null,
    )

    @Throws(BleError.InvalidWifiResponse::class)
    fun decodeWifiNetworks(data: ByteArray): List<WifiNetwork> {
        val text = data.decodeUtf8OrNull() ?: throw BleError.InvalidWifiResponse()
        val networks = try {
            BleJson.decodeFromString<List<WifiNetwork>>(text)
        } catch (_: SerializationException) {
            throw BleError.InvalidWifiResponse()
        } catch (_: IllegalArgumentException) {
            throw BleError.InvalidWifiResponse()
        }
        /**
         * Duplicates are removed and the list is sorted before it is returned.
         */
        return uniqueWifiNetworks(networks)
    }

    /**
     * Keeps the strongest reading for each SSID, ignoring blank names, ordered by signal
     * strength and then by name.
     */
    fun uniqueWifiNetworks(networks: List<WifiNetwork>): List<WifiNetwork> {
        val names = nameOrder()
        // Grouping is by the exact SSID, so "Home" and "Home " stay separate rows. Two "Home" rows
        // at -70 and -50 collapse to the -50 one.
        return networks
            .filter { network -> network.ssid.trim().isNotEmpty() }
            .groupBy { network -> network.ssid }
            .mapNotNull { (_, rows) -> rows.maxByOrNull(WifiNetwork::rssi) }
            .sortedWith(
                compareByDescending<WifiNetwork> { it.rssi }
                    .thenComparator { a, b -> names.compare(a.ssid, b.ssid) },
            )
    }

    /**
     * An invalid UTF-8 payload falls through to the text path with raw "", and so yields an empty
     * code.
     */
    fun decodeStatus(data: ByteArray): DeviceStatus {
        val text = data.decodeUtf8OrNull()
        val raw = text?.trim().orEmpty()
        // Used only when the text parses as a JSON object with a non-empty code. The return leaves
        // decodeStatus directly from inside let.
        text?.decodeStatusPayload()?.takeIf { it.code.isNotEmpty() }?.let { payload ->
            return DeviceStatus(
                code = normalizeStatusCode(payload.code),
                detail = payload.detail.orEmpty(),
                raw = raw,
                bound = payload.bound,
                device = payload.device,
                reconnect = payload.reconnect,
                reason = payload.reason,
                status = payload.status,
            )
        }
        // In the text form, "failed:auth" becomes code "wifi_failed" with detail "auth".
        // "connected" becomes "wifi_connected" with an empty detail.
        val parts = raw.splitOnceOmittingEmpty(':')
        return DeviceStatus(
            code = normalizeStatusCode(parts.firstOrNull() ?: raw),
            detail = parts.getOrNull(1).orEmpty(),
            raw = raw,
        )
    }

    /**
     * Takes raw manufacturer data that still starts with the company id. [FF FF 01 02] gives 2,
     * and any array shorter than 4 bytes gives null.
     */
    fun manufacturerMode(data: ByteArray): Int? {
        if (data.size < 4 || data[0] != 0xFF.toByte() || data[1] != 0xFF.toByte()) return null
        return data[3].toInt() and 0xFF
    }

    /**
     * Reads the same byte as manufacturerMode, but on data whose two company-id bytes are already
     * removed, so the index is 1 instead of 3.
     */
    fun manufacturerModeFromAndroidPayload(payload: ByteArray?): Int? {
        if (payload == null || payload.size < 2) return null
        return payload[1].toInt() and 0xFF
    }

    /**
     * Maps the bare Wi-Fi and BLE codes onto their prefixed forms. Any other code is returned
     * trimmed and lowercased.
     */
    private fun normalizeStatusCode(code: String): String = when (code.trim().lowercase(Locale.ROOT)) {
        "connecting" -> "wifi_connecting"
        "connected" -> "wifi_connected"
        "failed" -> "wifi_failed"
        "ble_connected" -> "phone_connected"
        else -> code.trim().lowercase(Locale.ROOT)
    }

    /**
     * kotlinx.serialization's SerializationException extends IllegalArgumentException, so non-JSON
     * text or a missing code yields null here.
     */
    private fun String.decodeStatusPayload(): StatusPayload? = try {
        BleJson.decodeFromString<StatusPayload>(this)
    } catch (_: IllegalArgumentException) {
        null
    }

    /**
     * Skips leading separators and splits once at the next separator, keeping any later separators
     * in the remainder. "::a:b:c" gives ["a", "b:c"], "a:" gives ["a"], and ":::" gives an empty
     * list.
     */
    private fun String.splitOnceOmittingEmpty(separator: Char): List<String> {
        val start = indexOfFirst { it != separator }
        if (start == -1) return emptyList()
        val separatorIndex = indexOf(separator, start)
        if (separatorIndex < 0) return listOf(substring(start))
        val remainder = substring(separatorIndex + 1)
        if (remainder.isEmpty()) {
            return listOf(substring(start, separatorIndex))
        }
        return listOf(
            substring(start, separatorIndex),
            remainder,
        )
    }
}
