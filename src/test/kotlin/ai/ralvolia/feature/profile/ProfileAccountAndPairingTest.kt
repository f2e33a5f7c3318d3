/*
 * Drives AuthSession, IntegrationPairingStore and the account-security actions against
 * BackendStandIn, with no UI. Each test signs in through signIn, which builds a fresh Device: a
 * TokenStore over InMemorySecretStore, an ApiClient that reads its token, an in-memory database,
 * and an AuthSession that logs in with the email code the backend last issued. Emails include
 * System.nanoTime(), so each test gets its own account on the backend started in backend(). The
 * action functions write into a mutableStateOf of AccountSecurityUiState, and the assertions read
 * it after each call returns.
 */
package ai.ralvolia.feature.profile

import ai.ralvolia.appcore.AuthSession
import ai.ralvolia.appcore.ErrorText
import ai.ralvolia.appcore.InMemorySecretStore
import ai.ralvolia.appcore.IntegrationPairingMessage
import ai.ralvolia.appcore.IntegrationPairingStore
import ai.ralvolia.appcore.TokenStore
import ai.ralvolia.database.RalvoliaDatabase
import ai.ralvolia.network.ApiClient
import ai.ralvolia.network.models.EmailCodeScene
import ai.ralvolia.stubs.backend.BackendStandIn
import ai.ralvolia.stubs.backend.seedIntegrationPairing
import android.app.Application
import androidx.compose.runtime.mutableStateOf
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * Account security and QR pairing on the real AuthSession and the pairing
 * store, against the backend stand-in; scanning through the camera is ProfileShellTest's.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ProfileAccountAndPairingTest {
    /**
     * Given to every AuthSession built in signIn. SupervisorJob keeps one failed child from
     * cancelling the others.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    @Before
    fun backend() {
        // This runs before every test, so the backend is up before signIn makes its first request.
        BackendStandIn.start()
    }

    /**
     * Signing in twice with one email gives two Devices on the same account, each with its own
     * tokens and session.
     */
    private class Device(val api: ApiClient, val auth: AuthSession)

    private fun signIn(email: String): Device = runBlocking {
        val tokens = TokenStore(InMemorySecretStore())
        val api = ApiClient(tokenProvider = tokens)
        val database = RalvoliaDatabase.createInMemory(ApplicationProvider.getApplicationContext())
        /**
         * Each device gets its own TokenStore, ApiClient and database, so a token dropped or
         * revoked on one does not touch another.
         */
        val auth = AuthSession(api, tokens, database.keyValueStore(), scope)
        auth.sendEmailCode(email, EmailCodeScene.Login, "en")
        /**
         * The code is read back only after sendEmailCode, because that call makes the backend
         * issue it. The !! fails the test if no code was recorded for this email.
         */
        auth.loginWithEmailCode(email, BackendStandIn.lastEmailCode(email)!!)
        Device(api, auth)
    }

    @Test
    fun aScannedPairingCodeIsApprovedOnceAndNotAgain() = runBlocking {
        val device = signIn("pairing-${System.nanoTime()}@ralvolia.example")
        // The returned code is the one the backend expects in the scanned link.
        val code = BackendStandIn.seedIntegrationPairing(client = "Obsidian", mode = "summary")
        val store = IntegrationPairingStore(device.api)

        store.scan("ralvolia://integration-pair?v=1&origin=https://api.service.example&code=$code")
        val preview = store.snapshot.value!!
        // The display code is the first six characters of the code, upper-cased. For example, a
        // code starting "abc123" shows "ABC123".
        assertEquals("Obsidian" to code.take(6).uppercase(), preview.client to preview.displayCode)
        assertTrue(store.canApprove(preview))

        // Once approved, the pairing is no longer open. The deny that follows is answered with
        // Closed, and the approved status stays in the snapshot.
        approveDecision(store)
        assertEquals("approved", store.snapshot.value!!.status)
        assertNull(store.errorKey.value)
        denyDecision(store)
        assertEquals(IntegrationPairingMessage.Closed, store.errorKey.value)
    }

    @Test
    fun codesForAnotherServerOrOfAnotherKindAreRefused() = runBlocking {
        val store = IntegrationPairingStore(signIn("pairing-errors-${System.nanoTime()}@ralvolia.example").api)
        // A 64-character code with the right form that the backend never issued.
        val code = "ab".repeat(32)
        // A plain web link is not a pairing link, so it is rejected as Invalid before any request.
        scanValue(store, "https://ralvolia.example/hello")
        assertEquals(IntegrationPairingMessage.Invalid, store.errorKey.value)
        // A well-formed code the server never issued is closed.
        scanValue(store, "ralvolia://integration-pair?v=1&origin=https://api.service.example&code=$code")
        assertEquals(IntegrationPairingMessage.Closed, store.errorKey.value)
        // A refused code leaves no preview behind.
        assertNull(store.snapshot.value)
    }

    @Test
    fun revokingOtherSessionsSignsTheOtherDeviceOut() = runBlocking {
        val email = "sessions-${System.nanoTime()}@ralvolia.example"
        val phone = signIn(email)
        val tablet = signIn(email)
        // The state starts with isRevoking set, as the screen sets it before calling. The action
        // clears it and sets revoked.
        val state = mutableStateOf(AccountSecurityUiState(isRevoking = true))
        revokeOtherSessionsAction(phone.auth, ErrorText.Message, state)
        assertEquals(false to true, state.value.isRevoking to state.value.revoked)

        // The tablet only learns its token was revoked when its next request fails. The switch to
        // Guest is polled for up to 5 s, every 10 ms, instead of being read once.
        tablet.auth.refreshAccount()
        val deadline = System.currentTimeMillis() + 5_000
        while (tablet.auth.phase.value != AuthSession.Phase.Guest && System.currentTimeMillis() < deadline) Thread.sleep(10)
        assertEquals(AuthSession.Phase.Guest, tablet.auth.phase.value)
        // The device that revoked the other sessions keeps its own session.
        phone.auth.refreshAccount()
        assertEquals(AuthSession.Phase.Authenticated, phone.auth.phase.value)
    }

    @Test
    fun passwordChangeNeedsTheCurrentPassword() = runBlocking {
        val device = signIn("password-${System.nanoTime()}@ralvolia.example")
        // No currentPassword is passed because the account was created by email code.
        device.auth.setPassword("first-Secret-1")
        val wrong = runCatching { device.auth.setPassword("second-Secret-2", currentPassword = "nope") }.exceptionOrNull()!!
        // The refusal maps to the wrongCurrent text, not the generic one.
        assertEquals("wrong", accountPasswordError(wrong, ErrorText.Message, "generic", wrongCurrent = "wrong"))
        // With the right current password the change goes through. An exception here fails the
        // test.
        device.auth.setPassword("second-Secret-2", currentPassword = "first-Secret-1")
    }

    @Test
    fun deletionIsRefusedWhileADeviceIsBoundThenRunsTheCleanUpAndSignsOut() = runBlocking {
        val email = "delete-${System.nanoTime()}@ralvolia.example"
        val device = signIn(email)
        var deleted: String? = null
        var signedOut = false
        // The hook receives the deleted user's id, which is compared with userId below.
        device.auth.onAccountDeletion = { deleted = it }
        BackendStandIn.seedDevice(email, "R1-DELETE")
        val state = mutableStateOf(AccountSecurityUiState(isDeleting = true))

        // With a device still bound, the backend refuses. The error is DevicesStillBound and the
        // sign-out callback does not run.
        deleteAccountAction(device.auth, { signedOut = true }, ErrorText.Message, state)
        assertEquals(AccountSecurityError.DevicesStillBound, state.value.error)
        assertFalse(signedOut)

        // Unbinds the device directly in the backend's state, under its lock.
        synchronized(BackendStandIn.state) { BackendStandIn.state.accounts.getValue(email).devices.clear() }
        // Read before the delete, which ends the session in the Guest phase.
        val userId = device.auth.user.value!!.id
        deleteAccountAction(device.auth, { signedOut = true }, ErrorText.Message, state)
        assertTrue(signedOut)
        assertEquals(userId, deleted)
        assertNull(state.value.error)
        assertEquals(AuthSession.Phase.Guest, device.auth.phase.value)
    }

    @Test
    fun signOutDropsTheTokenAndLeaves() = runBlocking {
        val device = signIn("sign-out-${System.nanoTime()}@ralvolia.example")
        var left = false
        val state = mutableStateOf(AccountSecurityUiState(isSigningOut = true))
        // signOutAction runs the leave callback, clears isSigningOut, moves to Guest and drops the
        // bearer token, as the asserts below check.
        signOutAction(device.auth, { left = true }, state)
        assertTrue(left)
        assertFalse(state.value.isSigningOut)
        assertEquals(AuthSession.Phase.Guest, device.auth.phase.value)
        assertNull(device.auth.tokenStore.bearerToken)
    }
}
