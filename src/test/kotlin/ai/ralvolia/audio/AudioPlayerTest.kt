/*
 * Serves a generated two-second WAV from a local JDK HttpServer and streams it through AudioPlayer
 * with OkHttp, the way a recording's detail screen does. The server answers 200 with the audio
 * only when the Authorization header is "Bearer token-1" and 401 otherwise, and it records the
 * header it saw. The player works in a Main scope, and the Robolectric main looper only runs when
 * it is idled, so loadToEnd keeps idling it and sleeping until load completes. The tests check
 * loading, duration, a seek past the end, a refused stream and a request with no token.
 */
package ai.ralvolia.audio

import android.app.Application
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayOutputStream
import java.net.InetSocketAddress
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.time.Duration
import kotlin.math.PI
import kotlin.math.sin
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.cancel
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Streams a recording's audio over HTTP the way the detail screen does, with its bearer token. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class AudioPlayerTest {
    private lateinit var server: HttpServer
    /**
     * Work dispatched on Main runs only when the test idles the main looper, which loadToEnd does.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    /**
     * 8 000 samples a second for 2 s is 16 000 samples, which is the 2 000 ms duration asserted
     * below.
     */
    private val wav = sineWav(seconds = 2)
    private var seenAuthorization: String? = null

    @Before
    fun startServer() {
        // Port 0 lets the system pick a free port, which request() reads back from server.address.
        server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        // This context is a prefix, so it handles every path under /api/user/recordings/.
        server.createContext("/api/user/recordings/") { exchange ->
            seenAuthorization = exchange.requestHeaders.getFirst("Authorization")
            if (seenAuthorization != "Bearer token-1") {
                // A length of -1 means the reply has no body.
                exchange.sendResponseHeaders(401, -1)
            } else {
                exchange.responseHeaders.add("Content-Type", "audio/wav")
                // The exact length is sent, so the player can tell where the stream ends.
                exchange.sendResponseHeaders(200, wav.size.toLong())
                exchange.responseBody.use { it.write(wav) }
            }
            exchange.close()
        }
        server.start()
    }

    @After
    fun stopServer() {
        // The player's scope is cancelled before the server stops.
        scope.cancel()
        server.stop(0)
    }

    /**
     * A null token leaves the Authorization header off completely.
     */
    private fun request(token: String?): Request = Request.Builder()
        .url("http://127.0.0.1:${server.address.port}/api/user/recordings/r1/file")
        .apply { if (token != null) header("Authorization", "Bearer $token") }
        .build()

    /** Runs [load] to its end, letting the player's threads and the main looper move on. */
    private fun AudioPlayer.loadToEnd(request: Request): Boolean {
        // load starts as a Main coroutine and the loop drives it: 10 ms of main-looper time, then
        // a 5 ms sleep so OkHttp's threads can move on, for up to 20 s. getCompleted throws if the
        // deadline passes first.
        val result = scope.async { load(request) }
        val deadline = System.currentTimeMillis() + 20_000
        while (!result.isCompleted && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
            Thread.sleep(5)
        }
        return result.getCompleted()
    }

    @Test
    fun loadsTheStreamedRecordingAndSeeks() {
        val player = AudioPlayer(ApplicationProvider.getApplicationContext(), scope, OkHttpClient())
        assertTrue(player.loadToEnd(request("token-1")))
        assertEquals("Bearer token-1", seenAuthorization)
        assertTrue(player.state.value.isLoaded)
        // 16 000 samples at 8 000 Hz is exactly 2 000 ms.
        assertEquals(2_000L, player.state.value.durationMs)
        player.seekTo(5_000)
        // A seek past the end lands on the end.
        assertEquals(2_000L, player.state.value.positionMs)
        player.release()
    }

    @Test
    fun aRefusedStreamFailsAtOnceWithItsStatus() {
        val player = AudioPlayer(ApplicationProvider.getApplicationContext(), scope, OkHttpClient())
        assertFalse(player.loadToEnd(request("stale")))
        // The 401 is kept as the error's httpStatus, and nothing counts as loaded.
        assertEquals(401, player.state.value.error?.httpStatus)
        assertFalse(player.state.value.isLoaded)
        // Without a token nothing is requested at all.
        seenAuthorization = "untouched"
        assertFalse(player.loadToEnd(request(null)))
        assertEquals("untouched", seenAuthorization)
        player.release()
    }

    /**
     * Builds mono 16-bit PCM at 8 kHz: a 440 Hz sine scaled to 8 000. For seconds = 2 that is 16
     * 000 samples, or 32 000 data bytes.
     */
    private fun sineWav(seconds: Int): ByteArray {
        val rate = 8_000
        val samples = rate * seconds
        val pcm = ByteBuffer.allocate(samples * 2).order(ByteOrder.LITTLE_ENDIAN)
        repeat(samples) { pcm.putShort((sin(2 * PI * 440 * it / rate) * 8_000).toInt().toShort()) }
        // The 44-byte RIFF/WAVE header: chunk size 36 plus the data bytes, a 16-byte fmt chunk
        // with format 1 (PCM), one channel, the sample rate, a byte rate of rate × 2, a block
        // align of 2 and 16 bits per sample, then the data size. For 2 s the file totals 32 044
        // bytes.
        val header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN)
            .put("RIFF".toByteArray()).putInt(36 + samples * 2).put("WAVE".toByteArray())
            .put("fmt ".toByteArray()).putInt(16).putShort(1).putShort(1).putInt(rate).putInt(rate * 2)
            .putShort(2).putShort(16)
            .put("data".toByteArray()).putInt(samples * 2)
        return ByteArrayOutputStream().apply { write(header.array()); write(pcm.array()) }.toByteArray()
    }
}
