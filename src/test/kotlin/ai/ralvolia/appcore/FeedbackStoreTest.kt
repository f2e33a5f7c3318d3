package ai.ralvolia.appcore

import ai.ralvolia.appcore.AppEnvironmentTest.Companion.await
import ai.ralvolia.appcore.AppEnvironmentTest.Companion.online
import ai.ralvolia.appcore.AppEnvironmentTest.Companion.signIn
import ai.ralvolia.stubs.backend.BackendStandIn
import ai.ralvolia.stubs.keystore.AndroidKeyStoreProvider
import android.app.Application
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.UnconfinedTestDispatcher
import kotlinx.coroutines.test.resetMain
import kotlinx.coroutines.test.setMain
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The feedback outbox of the live composition: queued while the backend can't be reached, retried, sent. */
@OptIn(ExperimentalCoroutinesApi::class)
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class FeedbackStoreTest {
    private val app: Application = ApplicationProvider.getApplicationContext()

    @Before
    fun standIns() {
        AndroidKeyStoreProvider.install()
        BackendStandIn.start()
        // Main-dispatched work runs in place; the store's delayed automatic retry never comes due.
        Dispatchers.setMain(UnconfinedTestDispatcher())
        online(app)
    }

    @After
    fun main() {
        Dispatchers.resetMain()
        BackendStandIn.start()
    }

    @Test
    fun aFailedSendWaitsItsBackoffAndAForcedRetrySendsIt() = runBlocking {
        val env = AppEnvironment.live(app)
        val userId = signIn(env, "outbox-${System.nanoTime()}@ralvolia.example")
        val store = env.feedbackStore
        // The memo store comes after feedback in activation, so feedback's activation is over.
        await(env.memoStore.activeUserId, userId)

        BackendStandIn.stop()
        val queued = store.submit("The timer stops at 59:59", null, store.makeDiagnostics("focus"), shareAccountInfo = false)
        val id = (queued as FeedbackSubmissionResult.Queued).id
        assertEquals(listOf(id to PendingFeedbackError.WAITING_TO_RETRY), store.pending.value.map { it.clientReportId to it.lastError })
        assertEquals(PendingFeedbackState.QUEUED, store.pending.value.single().state)
        assertEquals(FeedbackStoreMessage.SAVED_WILL_RETRY, store.lastError.value)

        BackendStandIn.start()
        // The first attempt's backoff (4 s) has not passed: an ordinary retry leaves it queued.
        store.retryPending(force = false)
        assertEquals(listOf(id), store.pending.value.map { it.clientReportId })

        store.retryPending(force = true)
        assertTrue(store.pending.value.isEmpty())
        assertEquals(null, store.lastError.value)
        store.refresh()
        assertEquals(listOf(id), store.reports.value.map { it.clientReportId })
    }

    @Test
    fun aRejectedTokenKeepsTheReportForSignInAndEndsTheSession() = runBlocking {
        val env = AppEnvironment.live(app)
        val userId = signIn(env, "expired-${System.nanoTime()}@ralvolia.example")
        val store = env.feedbackStore
        // The memo store comes after feedback in activation, so feedback's activation is over.
        await(env.memoStore.activeUserId, userId)

        env.tokenStore.setToken("revoked")
        // The 401 may sign the session out before submit returns (ACCOUNT_CHANGED); either way the
        // report stays queued for the account.
        val queued = runCatching { store.submit("Export never finishes", null, null, shareAccountInfo = true) }
        assertTrue(queued.getOrNull() is FeedbackSubmissionResult.Queued ||
            (queued.exceptionOrNull() as? FeedbackStoreError)?.kind == FeedbackStoreError.Kind.ACCOUNT_CHANGED)
        // The 401 drops the token and signs the session out.
        await(env.auth.phase, AuthSession.Phase.Guest)
        assertEquals(1, env.database.feedbackQueueStore().all(userId).size)
    }
}
