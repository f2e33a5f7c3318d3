/*
 * Drives the app's ApiClient against BackendStandIn, the in-process backend, with a plain
 * OkHttpClient and no base URL passed in. Each test starts the backend and signs in with an email
 * code, which it reads back from BackendStandIn instead of a mailbox. It then checks what later
 * calls see. A small token holder is shared by the test and the client: the test sets the bearer
 * token after sign-in, and the client is expected to clear it when a call comes back unauthorized.
 */
package ai.ralvolia.network

import ai.ralvolia.network.endpoints.AuthApi
import ai.ralvolia.network.endpoints.MemoApi
import ai.ralvolia.network.models.AuthResponse
import ai.ralvolia.network.models.EmailCodeScene
import ai.ralvolia.network.models.MemoItem
import ai.ralvolia.network.models.MemosListResponse
import ai.ralvolia.network.models.SendCodeResponse
import ai.ralvolia.stubs.backend.BackendStandIn
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The real ApiClient, built as the app builds it, reaches the backend stand-in through the run's setting. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class ApiClientStandInTest {
    /**
     * Holds the bearer token the client sends, and the test may change it at any time after the
     * client is built; didReceiveUnauthorized wipes it, which the second test checks with
     * assertNull.
     */
    private class Tokens : TokenProviding {
        override var bearerToken: String? = null
        override fun didReceiveUnauthorized() { bearerToken = null }
    }

    @Test
    fun signsInWithAnEmailCodeAndListsMemos() = runBlocking {
        BackendStandIn.start()
        val tokens = Tokens()
        val api = ApiClient(okHttpClient = OkHttpClient(), tokenProvider = tokens)
        // No baseUrl is passed, so this checks the address the client worked out for itself.
        assertEquals("https://api.service.example/", api.baseUrl.toString())
        // nanoTime gives each run a new address, so no account exists for it yet and isNewUser
        // comes back true even if the backend kept state from an earlier test.
        val email = "code-login-${System.nanoTime()}@ralvolia.example"

        api.send(AuthApi.sendEmailCode(email, EmailCodeScene.Login, "en"), SendCodeResponse.serializer())
        val code = BackendStandIn.lastEmailCode(email)!!
        val signedIn = api.send(AuthApi.emailLogin(email, code), AuthResponse.serializer())
        assertEquals(email, signedIn.user.email)
        assertEquals(true, signedIn.isNewUser)
        // Set only after sign-in, so the send-code and login calls above went out without a bearer
        // token.
        tokens.bearerToken = signedIn.token

        assertEquals(emptyList<MemoItem>(), api.send(MemoApi.list(), MemosListResponse.serializer()).memos)
        val memo = MemoItem.newLocal(title = "Call the venue", content = "", priority = 3)
        // Sent with no serializer, since only its success matters; the list below must then return
        // the same memo.
        api.send(MemoApi.sync(listOf(memo)))
        assertEquals(listOf(memo), api.send(MemoApi.list(), MemosListResponse.serializer()).memos)
    }

    @Test
    fun aUsedCodeIsRefusedAndA401DropsTheToken() = runBlocking {
        BackendStandIn.start()
        val tokens = Tokens()
        val api = ApiClient(okHttpClient = OkHttpClient(), tokenProvider = tokens)
        val email = "used-code-${System.nanoTime()}@ralvolia.example"
        api.send(AuthApi.sendEmailCode(email, EmailCodeScene.Login, "en"), SendCodeResponse.serializer())
        val code = BackendStandIn.lastEmailCode(email)!!
        api.send(AuthApi.emailLogin(email, code), AuthResponse.serializer())
        try {
            // The first login removed the stored code, so reusing it finds none and the backend
            // answers 400 invalid_code.
            api.send(AuthApi.emailLogin(email, code), AuthResponse.serializer())
            fail("a used code signed in")
        } catch (e: ApiError.Server) {
            assertEquals(400 to "invalid_code", e.status to e.code)
        }

        // A token the backend never issued, so the list call is expected to fail as unauthorized.
        tokens.bearerToken = "revoked"
        try {
            api.send(MemoApi.list(), MemosListResponse.serializer())
            fail("a bad token was accepted")
        } catch (e: ApiError) {
            assertTrue(e.isUnauthorized)
        }
        // Null here shows the client called didReceiveUnauthorized on the 401.
        assertNull(tokens.bearerToken)
    }
}
