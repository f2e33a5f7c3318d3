// Stand-in for the app's HTTP backend: its state, in memory for the run (accounts, tokens, email
// codes, and each account's devices, recordings, lists, sessions and settings).
package ai.ralvolia.stubs.backend

import kotlinx.serialization.json.JsonObject
import java.security.MessageDigest
import java.security.SecureRandom
import java.time.Instant
import java.time.temporal.ChronoUnit
import java.util.UUID

/** Recordings longer than this wait for a manual start (processingPolicy manual_long_recording). */
const val MANUAL_START_SECONDS = 3 * 3600.0
const val TRANSCRIPTION_LIMIT_SECONDS = 20 * 3600L
const val STORAGE_LIMIT_BYTES = 8L shl 30
/** The plan's AI tokens, in all and a day, spent by the model stand-ins (ModelStandIns.kt). */
const val AI_TOKEN_LIMIT = 1_000_000L
const val AI_TOKEN_DAILY_LIMIT = 50_000L

fun iso(instant: Instant): String = instant.truncatedTo(ChronoUnit.SECONDS).toString()
fun now(): Instant = Instant.now()

class BackendState {
    val random = SecureRandom()
    val accounts = linkedMapOf<String, Account>() // by email (lowercase)
    val tokens = mutableMapOf<String, TokenSession>()
    val emailCodes = mutableMapOf<String, EmailCode>() // by email (lowercase)
    val onboarding = linkedMapOf<String, OnboardingSession>()
    val integrationPairings = mutableMapOf<String, IntegrationPairing>() // by scan code
    private var serial = 0

    fun newId(prefix: String): String = "${prefix}_${++serial}${UUID.randomUUID().toString().take(8)}"

    fun hex(bytes: Int): String = ByteArray(bytes).also { random.nextBytes(it) }.joinToString("") { "%02x".format(it) }

    /** The account of [email], made when absent (test hooks seed data for an address). */
    fun account(email: String): Account =
        accounts.getOrPut(email.trim().lowercase()) { Account(newId("usr"), email.trim().lowercase()) }

    fun issueToken(account: Account): String {
        val token = hex(32)
        tokens[token] = TokenSession(account, now())
        return token
    }

    fun hash(password: String, salt: String): String =
        MessageDigest.getInstance("SHA-256").digest("$salt:$password".toByteArray()).joinToString("") { "%02x".format(it) }

    fun bindDevice(account: Account, deviceUid: String, name: String, bleName: String?, mac: String = "", model: String = "R1", firmware: String = "1.0.0", secret: String? = null): Device {
        val device = Device(newId("dev"), deviceUid, name, secret ?: hex(16), now()).apply {
            this.bleName = bleName
            macAddress = mac
            this.model = model
            firmwareVersion = firmware
        }
        account.devices[device.id] = device
        return device
    }

    fun owner(deviceUid: String): Account? = accounts.values.firstOrNull { a -> a.devices.values.any { it.deviceUid == deviceUid } }

    fun clear() {
        accounts.clear(); tokens.clear(); emailCodes.clear(); onboarding.clear(); integrationPairings.clear()
    }
}

class TokenSession(val account: Account, val issuedAt: Instant)

class EmailCode(val scene: String, val code: String, val sentAt: Instant) {
    var attempts = 0
}

class Account(val id: String, var email: String) {
    var displayName: String? = null
    var salt: String = UUID.randomUUID().toString()
    var passwordHash: String? = null
    var emailVerified = false

    val devices = linkedMapOf<String, Device>()
    val recordings = linkedMapOf<String, Recording>()
    val deviceUploads = linkedMapOf<String, DeviceUpload>()
    var autoTranscribe = true
    var speakerMapping: Map<String, String> = emptyMap()
    val groups = linkedMapOf<String, String>() // id -> name
    val exports = linkedMapOf<String, ExportTask>()
    val downloadTickets = mutableMapOf<String, DownloadTicket>() // by token
    val aiTokens = mutableListOf<Pair<Instant, Long>>() // AI tokens spent, with when

    var memos: List<JsonObject> = emptyList()
    var ideas: List<JsonObject> = emptyList()
    val schedule = linkedMapOf<String, JsonObject>()
    val completions = mutableListOf<JsonObject>()

    var timeZone = "UTC"
    var timeZoneMode = "auto"
    var focus: FocusSession? = null
    val focusHistory = mutableListOf<FocusSession>()
    val focusOperations = mutableMapOf<String, JsonObject>() // operationId -> reply

    val notifications = linkedMapOf<String, Notification>()
    val feedback = linkedMapOf<String, FeedbackEntry>()
    val asks = mutableListOf<JsonObject>() // newest last
    val voicePreviews = mutableMapOf<String, String>() // requestId -> time zone
    var deviceCalendar: JsonObject? = null
    val google = GoogleCalendar()
    val agent = AgentState()
}

class Device(val id: String, val deviceUid: String, var name: String, val secret: String, val createdAt: Instant) {
    var bleName: String? = null
    var macAddress = ""
    var model = "R1"
    var firmwareVersion = "1.0.0"
    var lastSeenAt: Instant = now()
    var release: ReleaseTask? = null

    /** The 8-character code the device shows and sends (Wi-Fi owner unlock, device state). */
    val code: String get() = deviceUid.filter { it.isLetterOrDigit() }.takeLast(8).uppercase()
    val online: Boolean get() = lastSeenAt.isAfter(now().minusSeconds(120))
}

class ReleaseTask(val id: String, val mode: String, val createdAt: Instant) {
    var state = "waiting"
    var stage = "waiting"
    var epoch = 1L
    var reason: String? = null
    var clearStarted = false
    var startedAt: Instant = createdAt
    var updatedAt: Instant = createdAt
}

class OnboardingSession(val id: String, val account: Account, val deviceName: String, val token: String, val expiresAt: Instant) {
    var status = "pending"
    var reason: String? = null
    var deviceUid: String? = null
    var macAddress: String? = null
    var model: String? = null
    var firmwareVersion: String? = null
    var secret: String? = null
    var deviceId: String? = null
    var claimedAt: Instant? = null
    var boundAt: Instant? = null
    var updatedAt: Instant = now()
}

class Recording(
    val id: String,
    var title: String,
    val createdAt: Instant,
    val durationSeconds: Double,
    val audio: ByteArray,
    val contentType: String,
    val deviceId: String?,
    val deviceName: String?,
) {
    var transcriptState = "uploaded"
    var transcriptStartedAt: Instant? = null
    var transcript: Transcript? = null
    var completedAt: Instant? = null
    var summaryState: String? = null
    var summaryStartedAt: Instant? = null
    var summary: Summary? = null
    var summaryAt: Instant? = null
    var processingTaskId: String? = null
    var manualStartRequired = false
    var groupId = ""
    var marksMs: List<Int> = emptyList()
    val trackedActionItems = linkedMapOf<String, String>()
}

class Transcript(val text: String, val segments: List<Segment>, val speakerCount: Int)
class Segment(val speaker: String, val text: String, val startMs: Long, val endMs: Long)
class Summary(val text: String, val actionItems: List<String>, val mindMap: JsonObject)

class DeviceUpload(val id: String, val title: String, val startedAt: Instant) {
    var receivedBytes = 0L
    var totalBytes = 0L
    var updatedAt: Instant = startedAt
}

class ExportTask(val id: String, val recordingIds: List<String>, val includeTranscripts: Boolean, val format: String, val createdAt: Instant) {
    var cancelled = false
    val failed = mutableSetOf<String>()
    var updatedAt: Instant = createdAt
}

class DownloadTicket(val exportId: String, val expiresAt: Instant)

class FocusSession(val id: String, val durationSeconds: Int, val startedAt: Instant) {
    var state = "running"
    var revision = 1L
    var elapsedBeforeRun = 0L // seconds run before the current running span
    var runningSince: Instant? = startedAt
    var updatedAt: Instant = startedAt
    var endedAt: Instant? = null
}

class Notification(val id: String, val title: String, val content: String, val createdAt: Instant) {
    var readAt: Instant? = null
}

class FeedbackEntry(val report: JsonObject, val screenshot: Part?, val metadata: JsonObject)

class GoogleCalendar {
    var status = "not_connected"
    var email = ""
    var state: String? = null
    var connectedAt: Instant? = null
    var selected: Set<String> = setOf("primary")
}

class IntegrationPairing(val code: String, val client: String, val mode: String, val displayCode: String, val expiresAt: Instant) {
    var status = "scanned"
    var connectionId: String? = null
}

class AgentState {
    val credentials = linkedMapOf<String, JsonObject>() // host -> credential view
    var activeHost: String? = null
    var summaryHost: String? = null
    val pairings = linkedMapOf<String, AgentPairing>()
}

class AgentPairing(val id: String, val code: String, val sessionToken: String, val expiresAt: Instant) {
    var status = "pending"
}
