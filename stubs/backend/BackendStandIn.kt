// Stand-in for the app's HTTP backend (https://api.service.example), which can't be had here.
// Written from the app's calls only (network/endpoints, network/models, ApiClient, FeedbackApi).
// One HTTPS server on the JDK's own com.sun.net.httpserver, in-process, on a loopback address,
// port 443; its state lives in memory for the run (BackendState). The run points the app's host
// at it with a JVM hosts file and trusts its certificate (scripts/stand-in-tls.sh, pom argLine).
package ai.ralvolia.stubs.backend

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import kotlinx.serialization.json.JsonElement
import java.io.File
import java.io.FileInputStream
import java.net.BindException
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.KeyStore
import java.time.Instant
import java.util.concurrent.Executors
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

object BackendStandIn {
    const val HOST = "api.service.example"
    const val BASE_URL = "https://$HOST"
    private const val PASSWORD = "stand-in"

    /** The whole backend state; every request runs under its lock. */
    val state = BackendState()

    /** How long each simulated processing stage lasts (transcription, summary, export, release, binding). */
    @Volatile var stageMillis: Long = 3_000

    private var server: HttpsServer? = null
    private val routes = Routes().also {
        authRoutes(it)
        deviceRoutes(it)
        recordingRoutes(it)
        productivityRoutes(it)
        accountRoutes(it)
    }

    /**
     * Starts the server (once per class loader); later calls return at once. Robolectric loads this
     * object once per sandbox: a start in another sandbox stops the running one first (its stopper
     * is kept in the JVM's system properties), since both would serve the same host and port.
     */
    @Synchronized
    fun start(): BackendStandIn {
        val properties = System.getProperties()
        if (server != null && properties[OWNER] === stopper) return this
        (properties[OWNER] as? Runnable)?.run()
        server?.stop(0)
        val keyStore = KeyStore.getInstance("PKCS12")
        FileInputStream(System.getProperty("standin.keyStore") ?: "target/stand-in/server.p12").use {
            keyStore.load(it, PASSWORD.toCharArray())
        }
        val keys = KeyManagerFactory.getInstance("SunX509")
        keys.init(keyStore, PASSWORD.toCharArray())
        // The first TLS provider: under Robolectric that is its Conscrypt, as for the app's OkHttp.
        val tls = SSLContext.getInstance("TLS")
        tls.init(keys.keyManagers, null, null)
        val https = bindLoopback()
        https.httpsConfigurator = HttpsConfigurator(tls)
        https.executor = Executors.newCachedThreadPool { r -> Thread(r, "backend-stand-in").apply { isDaemon = true } }
        https.createContext("/") { exchange -> exchange.use { handle(it) } }
        https.start()
        server = https
        properties[OWNER] = stopper
        println("[backend stand-in] $BASE_URL on ${https.address.address.hostAddress}:443")
        return this
    }

    @Synchronized
    fun stop() {
        server?.stop(0)
        server = null
        System.getProperties().remove(OWNER, stopper)
    }

    private const val OWNER = "standin.backend.owner"
    private val stopper = Runnable { stop() }

    // 127.0.0.1:443 unless another run on this machine holds it: then the next loopback address,
    // written to the run's hosts file (jdk.net.hosts.file is read at every lookup).
    private fun bindLoopback(): HttpsServer {
        for (last in 1..254) {
            val address = InetSocketAddress("127.0.0.$last", 443)
            val bound = try {
                HttpsServer.create(address, 64)
            } catch (e: BindException) {
                continue
            }
            System.getProperty("jdk.net.hosts.file")?.let { File(it) }?.takeIf { it.exists() }?.let { hosts ->
                hosts.writeText(hosts.readLines().filter { !it.endsWith(" $HOST") }.joinToString("") { "$it\n" } + "127.0.0.$last $HOST\n")
            }
            return bound
        }
        throw BindException("no loopback address free on port 443")
    }

    // ---- test hooks (mail, the recorder device and its uploads can't be had here) ----

    /** The last email code sent to [email] (also printed to stdout when sent). */
    fun lastEmailCode(email: String): String? = synchronized(state) { state.emailCodes[email.trim().lowercase()]?.code }

    /** A recording uploaded by the account's device; returns its id. */
    fun seedRecording(
        email: String,
        title: String,
        durationSeconds: Double = 60.0,
        audio: ByteArray = silentWav(durationSeconds),
        contentType: String = "audio/wav",
        createdAt: Instant = Instant.now(),
        uploadId: String? = null,
    ): String = synchronized(state) {
        val account = state.account(email)
        account.deviceUploads.remove(uploadId)
        val device = account.devices.values.firstOrNull()
        val recording = Recording(
            id = state.newId("rec"),
            title = title,
            createdAt = createdAt,
            durationSeconds = durationSeconds,
            audio = audio,
            contentType = contentType,
            deviceId = device?.id,
            deviceName = device?.name,
        )
        account.recordings[recording.id] = recording
        recording.manualStartRequired = durationSeconds > MANUAL_START_SECONDS
        if (account.autoTranscribe && !recording.manualStartRequired) startTranscription(account, recording)
        recording.id
    }

    /** The device reports an upload in progress (a row of GET /api/user/recordings/uploads); returns its id. */
    fun reportDeviceUpload(email: String, title: String, receivedBytes: Long, totalBytes: Long, uploadId: String? = null): String =
        synchronized(state) {
            val account = state.account(email)
            val id = uploadId ?: state.newId("upl")
            val row = account.deviceUploads.getOrPut(id) { DeviceUpload(id, title, Instant.now()) }
            row.receivedBytes = receivedBytes
            row.totalBytes = totalBytes
            row.updatedAt = Instant.now()
            id
        }

    /** A device already bound to the account (as after set-up); [secret] is the one it shares with the backend. Returns its id. */
    fun seedDevice(email: String, deviceUid: String, name: String = deviceUid, secret: String? = null, online: Boolean = true): String =
        synchronized(state) {
            val device = state.bindDevice(state.account(email), deviceUid, name, bleName = name, secret = secret)
            if (!online) device.lastSeenAt = Instant.now().minusSeconds(3600)
            device.id
        }

    /**
     * The device, given the onboarding token over BLE, reports in (stubs/device RecorderCloud.reportIn):
     * the session goes device_online, then bound one stage later. [secret] is the device's shared
     * secret (the manage-secret deviceToken, key of the Wi-Fi owner proof).
     */
    fun deviceReportsIn(onboardingToken: String, deviceUid: String, macAddress: String = "", secret: String? = null, model: String = "R1", firmwareVersion: String = "1.0.0"): Boolean =
        synchronized(state) {
            val session = state.onboarding.values.firstOrNull { it.token == onboardingToken && it.status == "pending" }
                ?: return false
            session.status = "device_online"
            session.deviceUid = deviceUid
            session.macAddress = macAddress
            session.secret = secret
            session.model = model
            session.firmwareVersion = firmwareVersion
            session.claimedAt = Instant.now()
            true
        }

    /** A notification for the account (the server's own messages). */
    fun seedNotification(email: String, title: String, content: String): String = synchronized(state) {
        val n = Notification(state.newId("ntf"), title, content, Instant.now())
        state.account(email).notifications[n.id] = n
        n.id
    }

    // ---- dispatch ----

    private fun handle(exchange: HttpExchange) {
        val reply = try {
            val rawSegments = exchange.requestURI.rawPath.split('/').filter { it.isNotEmpty() }
            val segments = rawSegments.map { URLDecoder.decode(it.replace("+", "%2B"), Charsets.UTF_8) }
            val call = Call(exchange, segments)
            synchronized(state) { routes.dispatch(call) }
        } catch (failure: ApiFailure) {
            failure.reply()
        } catch (e: Exception) {
            e.printStackTrace()
            ApiFailure(500, "internal_error", e.toString()).reply()
        }
        exchange.requestHeaders.getFirst("X-Request-ID")?.let { exchange.responseHeaders.set("X-Request-ID", it) }
        reply.send(exchange)
    }

    internal fun reply(value: Any?): Reply = when (value) {
        is Reply -> value
        is JsonElement -> Reply.json(value)
        else -> Reply.json(obj("ok" to true))
    }
}
