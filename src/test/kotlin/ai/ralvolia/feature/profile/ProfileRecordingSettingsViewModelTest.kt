/*
 * Runs ProfileRecordingSettingsViewModel over ApiProfileRecordingSettingsRequests and a real
 * ApiClient pointed at a JDK HttpServer on a loopback port. The server's single handler keeps the
 * last saved flag in stored, records every PUT body in puts, and answers 500 while failPut is set.
 * The test flips failPut between steps to make a save fail. The view model works on the IO scope,
 * so the test polls its state with waitFor instead of reading it right after each call.
 */
package ai.ralvolia.feature.profile

import ai.ralvolia.network.ApiClient
import ai.ralvolia.network.TokenProviding
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import okhttp3.HttpUrl.Companion.toHttpUrl
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** The Profile auto-transcribe switch against the settings endpoints of a local server. */
class ProfileRecordingSettingsViewModelTest {
    /**
     * Port 0 lets the system pick a free port, which api reads back from server.address.port. The
     * server starts before any request is made.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply { start() }
    /**
     * Stays null until a PUT succeeds. While it is null, the response leaves out the
     * autoTranscribe field.
     */
    private var stored: Boolean? = null
    private var failPut = false
    private val puts = mutableListOf<String>()
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val api = ApiClient(
        baseUrl = "http://127.0.0.1:${server.address.port}/".toHttpUrl(),
        tokenProvider = object : TokenProviding {
            // A fixed token, and 401 responses are ignored, so the settings calls never depend on
            // signing in.
            override val bearerToken: String? get() = "tok"
            override fun didReceiveUnauthorized() {}
        },
    )
    private val viewModel = ProfileRecordingSettingsViewModel(ApiProfileRecordingSettingsRequests(api), scope)

    init {
        // GET and PUT share this path. A PUT body is logged in puts even when it fails.
        server.createContext("/api/user/recordings/settings") { exchange ->
            if (exchange.requestMethod == "PUT") {
                val body = exchange.requestBody.readBytes().decodeToString()
                puts += body
                // A failing PUT does not change stored, so later reads still report the last saved
                // value.
                if (!failPut) stored = body.contains("\"autoTranscribe\":true")
            }
            // Only a PUT while failPut is set gets the 500 error body. Every other request gets
            // 200 with the stored flag, if there is one.
            val (status, text) = if (exchange.requestMethod == "PUT" && failPut) {
                500 to """{"error":{"code":"internal","message":"down"}}"""
            } else {
                200 to (stored?.let { """{"ok":true,"autoTranscribe":$it}""" } ?: """{"ok":true}""")
            }
            val bytes = text.toByteArray()
            // The length is sent before the body is written and closed.
            exchange.sendResponseHeaders(status, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
    }

    @After
    fun stop() {
        // Cancels the view model's pending work, then stops the server with no delay.
        scope.cancel()
        server.stop(0)
    }

    /**
     * Polls every 10 ms for up to 5 s, then asserts once more so a timeout fails the test.
     */
    private fun waitFor(condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 5_000
        while (!condition() && System.currentTimeMillis() < deadline) Thread.sleep(10)
        assertTrue(condition())
    }

    @Test
    fun turnsAutoTranscribeOffAndKeepsTheValueWhenASaveFails() {
        viewModel.load()
        waitFor { viewModel.state.value.isLoaded }
        // A server that omits the flag counts as on.
        assertTrue(viewModel.state.value.isOn)

        viewModel.setAutoTranscribe(false)
        // A second tap while the first save runs is ignored.
        viewModel.setAutoTranscribe(true)
        waitFor { !viewModel.state.value.isSaving }
        assertFalse(viewModel.state.value.isOn)
        // Exactly one PUT reached the server, carrying false. The ignored second tap sent nothing.
        assertEquals(listOf("""{"autoTranscribe":false}"""), puts)

        // From here every PUT fails.
        failPut = true
        viewModel.setAutoTranscribe(true)
        waitFor { !viewModel.state.value.isSaving }
        assertTrue(viewModel.state.value.showsError)
        // The failed save leaves the switch at the last saved value, off.
        assertFalse(viewModel.state.value.isOn)
        viewModel.dismissError()
        assertFalse(viewModel.state.value.showsError)
    }
}
