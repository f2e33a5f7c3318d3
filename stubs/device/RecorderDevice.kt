// Stands in for the Ralvolia recorder (the hardware device) on its Bluetooth LE side: the GATT
// service it serves for set-up (Wi-Fi list, fresh Wi-Fi scan, credential, SSID and password,
// status notifications, saved Wi-Fi profiles, owner unlock) and its Wi-Fi join. RecorderRadio.kt
// puts it on the air under Robolectric. Written from the app's calls (bleprotocol/), with its own
// reading of the frames rather than the app's codecs.
package ai.ralvolia.stubs.device

import java.security.SecureRandom
import java.util.UUID
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

/** The backend's side of a binding, as the device reports it; the backend stand-in answers it. */
fun interface RecorderCloud {
    /**
     * The device, on Wi-Fi, reports in with the [onboardingToken] of the app's credential, its
     * [deviceUid] (`ralvolia-sf-<code>`) and [macAddress]. True when the backend took it.
     */
    fun reportIn(onboardingToken: String, deviceUid: String, macAddress: String): Boolean
}

class RecorderDevice(
    val code: String = "1A2B3C4D",
    val address: String = "F0:0D:1A:2B:3C:4D",
) {
    val name: String get() = "ralvolia-$code"

    /** Wi-Fi networks in the device's reach: SSID to RSSI and password (null for an open one). */
    val reachable = LinkedHashMap<String, Pair<Int, String?>>()

    /** Whether an account owns the device. */
    var bound = false

    /** The "Add Wi-Fi" switch on the device. A bound device takes Wi-Fi changes only while it is on, or after an owner unlock. */
    var addWifiOpen = false

    /** Where the device reports an account credential; while null the binding stays unreported. */
    var cloud: RecorderCloud? = null

    /** Network scans take this many page requests before their results are ready. */
    var scanPollsBeforeReady = 1

    /** Drops every link after this many page reads (once), as a device walking out of range does. */
    var dropLinksAfterPageReads: Int? = null

    /** The SSIDs the device received over Bluetooth, in order; and the last credential. */
    val joinedSsids = mutableListOf<String>()
    var lastCredential: String? = null
        private set

    /** The secret the device shares with the backend (its device token there). */
    var secret: String = ByteArray(16).also(SecureRandom()::nextBytes).joinToString("") { "%02x".format(it) }

    /** The owner proof for [nonce], as the backend computes it: HMAC-SHA256 with [secret] over the nonce in lower-case hex. */
    fun ownerProof(nonce: ByteArray): ByteArray =
        Mac.getInstance("HmacSHA256").run {
            init(SecretKeySpec(secret.toByteArray(), "HmacSHA256"))
            doFinal(nonce.joinToString("") { "%02x".format(it) }.toByteArray())
        }

    internal interface Link {
        val subscribed: Boolean
        fun notifyStatus(value: ByteArray)
        fun drop()
    }

    internal val links = mutableListOf<Link>()

    private class Profile(val id: Long, val ssid: String, var password: String, var auto: Boolean)

    private val profiles = mutableListOf<Profile>()
    private var nextProfileId = 1L
    private var currentId = 0L
    private var generation = 1L
    private var unlocked = false
    private val locked: Boolean get() = bound && !addWifiOpen && !unlocked

    private var tokenBuffer = ByteArray(0)
    private var credential: ByteArray? = null
    private var ssid: String? = null

    private class Scan(val networks: List<Triple<String, Int, Boolean>>, var polls: Int)

    private val scans = HashMap<Long, Scan>()
    private var pageRequest: Pair<Long, Int>? = null
    private var pageReads = 0

    private var manageReply: ByteArray? = null
    private var nonce: ByteArray? = null

    /** A status JSON to every subscribed link. */
    fun notify(status: String) {
        val bytes = status.encodeToByteArray()
        links.filter { it.subscribed }.forEach { it.notifyStatus(bytes) }
    }

    /** The radio link breaks on the device's side. */
    fun dropLinks() = links.toList().forEach { it.drop() }

    internal fun subscribed() = notify(
        buildJsonObject {
            put("code", "phone_connected")
            put("bound", bound)
            if (bound) put("device", code)
        }.toString(),
    )

    /** GATT read of [characteristic]. */
    internal fun read(characteristic: UUID): ByteArray = when (characteristic) {
        SCAN -> buildJsonArray {
            visibleNetworks().forEach { (ssid, rssi, open) -> add(network(ssid, rssi, open)) }
        }.toString().encodeToByteArray()
        SCAN_SESSION -> readPage()
        MANAGE_RESULT -> manageReply?.also { manageReply = null } ?: header(ready = 0)
        else -> ByteArray(0)
    }

    /** GATT write to [characteristic]; returns the ATT status (129 while Wi-Fi changes are locked). */
    internal fun write(characteristic: UUID, value: ByteArray): Int {
        when (characteristic) {
            TOKEN, SSID, PASSWORD -> if (locked) return LOCKED
            MANAGE -> if (locked && value.firstOrNull()?.toInt() !in listOf(CHALLENGE, OPEN)) return LOCKED
        }
        when (characteristic) {
            TOKEN -> {
                tokenBuffer += value.copyOfRange(1, value.size)
                if (value[0].toInt() == 1) {
                    credential = tokenBuffer
                    tokenBuffer = ByteArray(0)
                }
            }
            SSID -> ssid = value.decodeToString()
            PASSWORD -> join(value.decodeToString())
            SCAN_SESSION -> command(value.decodeToString())
            MANAGE -> manageReply = manage(value)
            else -> return WRITE_NOT_PERMITTED
        }
        return 0
    }

    private fun join(password: String) {
        val ssid = ssid ?: return
        val credentialText = credential?.decodeToString().orEmpty()
        lastCredential = credentialText
        joinedSsids += ssid
        notify("""{"code":"config_received"}""")
        notify("""{"code":"wifi_connecting"}""")
        val network = reachable[ssid]
        val failure = when {
            network == null -> "network not found"
            network.second != null && network.second != password -> "wrong password"
            else -> null
        }
        if (failure != null) {
            notify(buildJsonObject { put("code", "wifi_failed"); put("detail", failure) }.toString())
            return
        }
        val profile = profiles.firstOrNull { it.ssid == ssid }?.also { it.password = password }
            ?: Profile(nextProfileId++, ssid, password, true).also { profiles += it }
        currentId = profile.id
        generation++
        notify("""{"code":"wifi_connected"}""")
        val onboardingToken = runCatching {
            Json.parseToJsonElement(credentialText).jsonObject["onboardingToken"]?.jsonPrimitive?.content
        }.getOrNull() ?: return
        notify("""{"code":"account_received"}""")
        val cloud = cloud ?: return
        if (cloud.reportIn(onboardingToken, "ralvolia-sf-${code.lowercase()}", address)) bound = true
        else notify("""{"code":"account_rejected","reason":"session_invalid"}""")
    }

    private fun visibleNetworks(): List<Triple<String, Int, Boolean>> =
        reachable.map { (ssid, value) -> Triple(ssid, value.first, value.second == null) }

    private fun network(ssid: String, rssi: Int, open: Boolean) = buildJsonObject {
        put("ssid", ssid)
        put("rssi", rssi)
        put("open", if (open) 1 else 0)
    }

    private fun command(text: String) {
        val json = Json.parseToJsonElement(text).jsonObject
        val requestId = json.getValue("requestId").jsonPrimitive.content.toLong()
        when (json.getValue("op").jsonPrimitive.content) {
            "scan" -> scans[requestId] = Scan(visibleNetworks(), scanPollsBeforeReady)
            "page" -> pageRequest = requestId to json.getValue("offset").jsonPrimitive.content.toInt()
        }
    }

    private fun readPage(): ByteArray {
        val (requestId, offset) = pageRequest ?: (0L to 0)
        val scan = scans[requestId]
        val state = when {
            scan == null -> "idle"
            scan.polls > 0 -> "scanning".also { scan.polls-- }
            else -> "ready"
        }
        val networks = scan?.networks.orEmpty()
        val page = buildJsonObject {
            put("version", 1)
            put("requestId", JsonPrimitive(requestId))
            put("state", state)
            put("offset", offset)
            put("total", if (state == "ready") networks.size else 0)
            put("networks", buildJsonArray {
                if (state == "ready") networks.getOrNull(offset)?.let { (ssid, rssi, open) -> add(network(ssid, rssi, open)) }
            })
        }
        if (state == "ready" && ++pageReads == dropLinksAfterPageReads) {
            dropLinksAfterPageReads = null
            dropLinks()
        }
        return page.toString().encodeToByteArray()
    }

    private fun manage(frame: ByteArray): ByteArray {
        val opcode = frame[0].toInt()
        return when (opcode) {
            LIST -> reply(opcode, OK, listing())
            UPSERT -> {
                val ssidLength = frame[2].toInt()
                val ssid = frame.copyOfRange(4, 4 + ssidLength).decodeToString()
                val password = frame.copyOfRange(4 + ssidLength, 4 + ssidLength + frame[3].toInt()).decodeToString()
                val profile = profiles.firstOrNull { it.ssid == ssid }
                    ?: if (profiles.size >= MAX_PROFILES) return reply(opcode, FULL)
                    else Profile(nextProfileId++, ssid, password, frame[1].toInt() == 1).also { profiles += it }
                profile.password = password
                profile.auto = frame[1].toInt() == 1
                generation++
                reply(opcode, OK, u32(profile.id))
            }
            SET_AUTO -> withProfile(frame, opcode) { it.auto = frame[5].toInt() == 1 }
            DELETE -> withProfile(frame, opcode) {
                profiles -= it
                if (currentId == it.id) currentId = 0
            }
            CONNECT -> withProfile(frame, opcode) {
                val network = reachable[it.ssid]
                if (network != null && (network.second == null || network.second == it.password)) currentId = it.id
            }
            CHALLENGE -> {
                val fresh = ByteArray(16).also(SecureRandom()::nextBytes)
                nonce = fresh
                reply(opcode, OK, fresh)
            }
            OPEN -> {
                val expected = nonce?.let(::ownerProof)
                nonce = null
                unlocked = expected != null && expected.contentEquals(frame.copyOfRange(1, frame.size))
                reply(opcode, if (unlocked) OK else REFUSED)
            }
            else -> header(ready = 2)
        }
    }

    private fun withProfile(frame: ByteArray, opcode: Int, change: (Profile) -> Unit): ByteArray {
        val id = readU32(frame, 1)
        val profile = profiles.firstOrNull { it.id == id } ?: return reply(opcode, NOT_FOUND)
        change(profile)
        generation++
        return reply(opcode, OK)
    }

    private fun listing(): ByteArray =
        profiles.fold(byteArrayOf(profiles.size.toByte())) { bytes, profile ->
            val ssid = profile.ssid.encodeToByteArray()
            bytes + u32(profile.id) + byteArrayOf(if (profile.auto) 1 else 0, ssid.size.toByte()) + ssid
        }

    private fun header(ready: Int): ByteArray = byteArrayOf(1, ready.toByte()) + u32(generation) + u32(currentId)

    private fun reply(opcode: Int, error: Int, payload: ByteArray = ByteArray(0)): ByteArray =
        header(ready = 1) + byteArrayOf(opcode.toByte(), error.toByte()) + payload

    private fun u32(value: Long) = ByteArray(4) { (value shr (8 * it)).toByte() }

    private fun readU32(bytes: ByteArray, offset: Int): Long =
        (0 until 4).fold(0L) { value, index -> value or ((bytes[offset + index].toLong() and 0xff) shl (8 * index)) }

    companion object {
        val SERVICE: UUID = UUID.fromString("0000fe59-0000-1000-8000-00805f9b34fb")
        val SCAN: UUID = UUID.fromString("fe590001-0000-1000-8000-00805f9b34fb")
        val SSID: UUID = UUID.fromString("fe590002-0000-1000-8000-00805f9b34fb")
        val PASSWORD: UUID = UUID.fromString("fe590003-0000-1000-8000-00805f9b34fb")
        val STATUS: UUID = UUID.fromString("fe590004-0000-1000-8000-00805f9b34fb")
        val TOKEN: UUID = UUID.fromString("fe590005-0000-1000-8000-00805f9b34fb")
        val SCAN_SESSION: UUID = UUID.fromString("fe590008-0000-1000-8000-00805f9b34fb")
        val MANAGE: UUID = UUID.fromString("fe590009-0000-1000-8000-00805f9b34fb")
        val MANAGE_RESULT: UUID = UUID.fromString("fe59000a-0000-1000-8000-00805f9b34fb")

        private const val LOCKED = 129
        private const val WRITE_NOT_PERMITTED = 3
        private const val MAX_PROFILES = 8
        private const val LIST = 1
        private const val UPSERT = 2
        private const val SET_AUTO = 3
        private const val DELETE = 4
        private const val CONNECT = 6
        private const val CHALLENGE = 13
        private const val OPEN = 14
        private const val OK = 0
        private const val NOT_FOUND = 1
        private const val FULL = 4
        private const val REFUSED = 1
    }
}
