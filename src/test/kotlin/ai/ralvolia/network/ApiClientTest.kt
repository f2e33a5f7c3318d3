/*
 * Checks ApiClient against a JDK HttpServer on a free port of 127.0.0.1. Each test installs one
 * canned response with respond, makes a quota call, and then inspects either the decoded body or
 * the ApiError that was thrown. The server's handler records the path, Authorization and
 * X-Request-ID of every request into requests. The token lives in a var that the TokenProviding
 * object reads on each access and clears on didReceiveUnauthorized, so a test can assert whether a
 * failure dropped it.
 */
package ai.ralvolia.network

import ai.ralvolia.network.endpoints.QuotaApi
import ai.ralvolia.network.models.QuotaResponse
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import kotlinx.coroutines.runBlocking
import okhttp3.HttpUrl.Companion.toHttpUrl
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test

/** ApiClient against a local HTTP server on 127.0.0.1: auth headers, decoding, error bodies. */
class ApiClientTest {
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply { start() }
    private val requests = mutableListOf<Map<String, String?>>()
    private var token: String? = "tok-1"
    /**
     * A getter over the var rather than a stored value, so the client sees the current token and a
     * clear made through didReceiveUnauthorized shows up in token.
     */
    private val tokens = object : TokenProviding {
        override val bearerToken: String? get() = token
        override fun didReceiveUnauthorized() { token = null }
    }
    private val api = ApiClient(baseUrl = "http://127.0.0.1:${server.address.port}/".toHttpUrl(), tokenProvider = tokens)

    /**
     * Registers the context "/", which matches every path. It can be called only once per test,
     * because HttpServer refuses a second context on the same path.
     */
    private fun respond(status: Int, body: String, headers: Map<String, String> = emptyMap()) {
        server.createContext("/") { exchange ->
            requests += mapOf(
                "path" to exchange.requestURI.path,
                "authorization" to exchange.requestHeaders.getFirst("Authorization"),
                "requestId" to exchange.requestHeaders.getFirst("X-Request-ID"),
            )
            headers.forEach { (name, value) -> exchange.responseHeaders.add(name, value) }
            val bytes = body.toByteArray()
            // The length is the UTF-8 byte count, not the character count, so any non-ASCII body
            // would still be sent in full.
            exchange.sendResponseHeaders(status, bytes.size.toLong())
            // Closing the body stream ends the exchange.
            exchange.responseBody.use { it.write(bytes) }
        }
    }

    @After
    fun stop() = server.stop(0)

    @Test
    fun authenticatedCallSendsTheBearerTokenAndDecodesTheBody() = runBlocking {
        // The unknown "extra" key checks that decoding ignores fields the model lacks.
        respond(200, """{"ok":true,"quota":{"groupName":"Free","storageUsedBytes":1024},"extra":1}""")

        val response = api.send(QuotaApi.get(), QuotaResponse.serializer())

        assertEquals("Free", response.quota?.groupName)
        assertEquals(1024L, response.quota?.storageUsedBytes)
        val request = requests.single()
        assertEquals("/api/user/quota", request["path"])
        assertEquals("Bearer tok-1", request["authorization"])
        // Only presence is checked, since the client makes up the ID.
        assertNotNull(request["requestId"])
    }

    @Test
    fun errorBodyWithACodeBecomesAServerErrorWithRetryAfterRoundedUp() = runBlocking {
        respond(429, """{"error":{"code":"rate_limited","message":"Slow down","retryAfter":1.2}}""")

        val error = failure { api.send(QuotaApi.get(), QuotaResponse.serializer()) }

        assertTrue(error is ApiError.Server)
        error as ApiError.Server
        assertEquals(429, error.status)
        assertEquals("rate_limited", error.code)
        assertEquals("Slow down", error.serverMessage)
        // A retryAfter of 1.2 seconds must come out as 2 whole seconds, rounded up rather than
        // down.
        assertEquals(2, error.retryAfterSeconds)
        // A 429 must leave the token alone; only a 401 clears it.
        assertEquals("tok-1", token)
    }

    @Test
    fun errorBodyWithoutACodeIsAPlainHttpErrorWithItsMessage() = runBlocking {
        // The error is a plain string with no code, so it becomes ApiError.Http; the Retry-After
        // header is sent but not asserted.
        respond(503, """{"error":"Maintenance"}""", mapOf("Retry-After" to "30"))

        val error = failure { api.send(QuotaApi.get(), QuotaResponse.serializer()) }

        assertTrue(error is ApiError.Http)
        assertEquals(503, error.statusCode)
        assertEquals("Maintenance", (error as ApiError.Http).serverMessage)
    }

    @Test
    fun unauthorizedClearsTheTokenThatWasUsed() = runBlocking {
        respond(401, """{"error":{"code":"token_revoked","message":"Signed out"}}""")

        val error = failure { api.send(QuotaApi.get(), QuotaResponse.serializer()) }

        assertTrue(error is ApiError.Unauthorized)
        assertEquals("token_revoked", (error as ApiError.Unauthorized).code)
        assertEquals("Signed out", error.serverMessage)
        // The 401 cleared the token through didReceiveUnauthorized.
        assertNull(token)
    }

    /**
     * Returns the ApiError that call throws and lets any other exception pass through; if call
     * returns normally, the test fails.
     */
    private suspend fun failure(call: suspend () -> Unit): ApiError {
        try {
            call()
        } catch (error: ApiError) {
            return error
        }
        fail("expected an ApiError")
        // Assert.fail is a Java void method, so Kotlin still needs a throw here to end a function
        // that returns ApiError.
        throw AssertionError()
    }
}
