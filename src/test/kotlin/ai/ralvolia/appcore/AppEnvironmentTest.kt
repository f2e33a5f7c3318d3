package ai.ralvolia.appcore

import ai.ralvolia.network.models.EmailCodeScene
import ai.ralvolia.stubs.backend.BackendStandIn
import ai.ralvolia.stubs.keystore.AndroidKeyStoreProvider
import android.app.Application
import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.UnconfinedTestDispatcher
import kotlinx.coroutines.test.resetMain
import kotlinx.coroutines.test.setMain
import kotlinx.coroutines.withTimeoutOrNull
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowNetworkCapabilities

/**
 * The app's composition root as the app builds it (AppEnvironment.live) against the backend
 * stand-in, with the real KeystoreSecretStore over the keystore stand-in.
 */
@OptIn(ExperimentalCoroutinesApi::class)
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class AppEnvironmentTest {
    /**
     * One Robolectric application shared by every environment a test builds, so a second live()
     * call reads the same preferences and database as the first, the way a relaunch would.
     */
    private val app: Application = ApplicationProvider.getApplicationContext()

    @Before
    fun standIns() {
        AndroidKeyStoreProvider.install()
        BackendStandIn.start()
        // The environment's scope runs on Main; here its work runs where it is resumed.
        Dispatchers.setMain(UnconfinedTestDispatcher())
        // Without the internet capability on the active network, the shadow connectivity manager
        // would not report the device as online.
        online(app)
    }

    /**
     * Restores the real Main so the unconfined test dispatcher does not carry into the next test.
     */
    @After
    fun main() = Dispatchers.resetMain()

    @Test
    fun bootstrapRestoresTheSignedInSessionFromTheStoredToken() = runBlocking {
        // Nothing has signed in on this storage yet, so bootstrap leaves the session as Guest.
        val first = AppEnvironment.live(app)
        first.bootstrap()
        assertEquals(AuthSession.Phase.Guest, first.auth.phase.value)
        // The sign-in stores the bearer token that the next environment finds.
        val userId = signIn(first, "restore@ralvolia.example")

        // A relaunch: a new composition over the same storage.
        val relaunched = AppEnvironment.live(app)
        // Bootstrap picks up the stored token, so no sign-in call is needed for Authenticated.
        relaunched.bootstrap()
        assertEquals(AuthSession.Phase.Authenticated, relaunched.auth.phase.value)
        assertEquals(userId, relaunched.auth.user.value?.id)
        // The server confirmed the stored token.
        assertEquals("restore@ralvolia.example", relaunched.auth.account.value?.user?.email)
        // Stores switch owner after the auth change rather than inside it, so this waits on their
        // flows instead of asserting their values at once.
        await(relaunched.feedbackStore.activeUserId, userId)
        await(relaunched.memoStore.activeUserId, userId)
    }

    @Test
    fun switchingAccountsDeactivatesThePreviousOwnerBeforeActivatingTheNext() = runBlocking {
        val env = AppEnvironment.live(app)
        val alice = signIn(env, "alice@ralvolia.example")
        await(env.memoStore.activeUserId, alice)
        env.memoStore.add("Call the venue", "")
        assertEquals(listOf("Call the venue"), env.memoStore.memos.value.map { it.title })

        // Signing in as someone else without signing out is one transition alice -> bob.
        val bob = signIn(env, "bob@ralvolia.example")
        // All six stores must end on bob. await returns at once when a flow already holds the
        // value, so the order of the list does not matter.
        for (owner in listOf(env.memoStore.activeUserId, env.feedbackStore.activeUserId, env.ideaStore.activeUserId,
            env.productivityStore.activeUserId, env.focusStore.activeUserId, env.dailyReminderStore.activeUserId)) {
            await(owner, bob)
        }
        assertEquals(emptyList<String>(), env.memoStore.memos.value.map { it.title })
        // alice's synced rows left the device with her session.
        assertEquals(emptyList<String>(), env.database.memoDao().all(alice).map { it.title })

        env.auth.signOut()
        await(env.memoStore.activeUserId, null)
        // Read without waiting, because the memo store, awaited just above, takes its owner after
        // the feedback store does.
        assertNull(env.feedbackStore.activeUserId.value)
        // Ending a session also cancels its requests, right after the last store lets go.
        await(env.ideaStore.activeUserId, null)
        // The pause lets that cancellation run before the next sign-in starts its own requests.
        delay(200)

        // alice's memo comes back only from the server, so it shows the row was synced before her
        // session ended.
        signIn(env, "alice@ralvolia.example")
        await(env.memoStore.activeUserId, alice)
        env.memoStore.refresh()
        assertEquals(listOf("Call the venue"), env.memoStore.memos.value.map { it.title })
    }

    companion object {
        suspend fun signIn(env: AppEnvironment, email: String): String {
            env.auth.sendEmailCode(email, EmailCodeScene.Login, "en")
            env.auth.loginWithEmailCode(email, BackendStandIn.lastEmailCode(email)!!)
            return env.auth.user.value!!.id
        }

        /**
         * first checks the current value before any later ones, so a flow that already matches
         * returns at once. The block yields true so that a match gives a non-null result, while a
         * timeout after 10 s gives null and becomes an AssertionError that shows the value the
         * flow still holds.
         */
        suspend fun <T> await(flow: StateFlow<T>, value: T) {
            withTimeoutOrNull(10_000) { flow.first { it == value }; true }
                ?: throw AssertionError("expected $value, still ${flow.value}")
        }

        /** The phone's active network reaches the internet. */
        fun online(context: Context) {
            val manager = context.getSystemService(ConnectivityManager::class.java)!!
            val capabilities = ShadowNetworkCapabilities.newInstance()
            shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            // The capability is attached to whatever network the shadow manager reports as active.
            shadowOf(manager).setNetworkCapabilities(manager.activeNetwork, capabilities)
        }
    }
}
