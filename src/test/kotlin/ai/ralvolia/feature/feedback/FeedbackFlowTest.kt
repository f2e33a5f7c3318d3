package ai.ralvolia.feature.feedback

import ai.ralvolia.appcore.AppEnvironment
import ai.ralvolia.designsystem.RalvoliaTheme
import ai.ralvolia.network.models.EmailCodeScene
import ai.ralvolia.stubs.backend.BackendStandIn
import ai.ralvolia.stubs.keystore.AndroidKeyStoreProvider
import ai.ralvolia.stubs.network.PhoneNetwork
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import org.junit.After
import org.robolectric.Shadows.shadowOf as shadowOfNetwork
import android.app.Application
import android.content.ComponentName
import android.graphics.Bitmap
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import java.io.ByteArrayOutputStream
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Help and feedback on the app's live environment, against the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class, qualifiers = "w411dp-h2000dp")
class FeedbackFlowTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val compose = createAndroidComposeRule<ComponentActivity>()
    @get:Rule val rules: RuleChain = RuleChain.outerRule { base, _ ->
        shadowOf(app.packageManager).addActivityIfNotPresent(ComponentName(app, ComponentActivity::class.java))
        base
    }.around(compose)

    private fun text(id: Int) = app.getString(id)

    private fun signIn(email: String): AppEnvironment {
        BackendStandIn.start()
        AndroidKeyStoreProvider.install()
        val env = AppEnvironment.live(app)
        runBlocking {
            env.auth.sendEmailCode(email, EmailCodeScene.Login, "en")
            env.auth.loginWithEmailCode(email, BackendStandIn.lastEmailCode(email)!!)
        }
        // The stores are activated on the account work queue, which runs on the main looper.
        val deadline = System.currentTimeMillis() + 10_000
        while (env.feedbackStore.activeUserId.value == null && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        return env
    }

    private fun openFlow(env: AppEnvironment) =
        compose.setContent { RalvoliaTheme { FeedbackFlow(environment = env, onClose = {}) } }

    private fun waitFor(value: String, timeout: Long = 20_000) = compose.waitUntil(timeout) {
        compose.onAllNodesWithText(value).fetchSemanticsNodes().isNotEmpty()
    }

    private fun click(id: Int) = compose.onAllNodesWithText(text(id))[0].apply { runCatching { performScrollTo() } }.performClick()

    private fun sent(email: String) = synchronized(BackendStandIn.state) {
        BackendStandIn.state.account(email).feedback.values.map { it.metadata }
    }

    /** Types the description, reviews it and submits it. */
    private fun describeReviewAndSubmit(description: String) {
        waitFor(text(R.string.feedback_review))
        // An empty description can't be reviewed.
        compose.onNodeWithText(text(R.string.feedback_review)).assertIsNotEnabled()
        compose.onNode(hasSetTextAction()).performTextInput(description)
        click(R.string.feedback_review)
        waitFor(text(R.string.feedback_review_title))
        click(R.string.feedback_submit)
    }

    // The phone's network state outlives the test; it goes back to Robolectric's (no Internet).
    @After
    fun networkBack() {
        val manager = androidx.test.core.app.ApplicationProvider.getApplicationContext<android.app.Application>().getSystemService(ConnectivityManager::class.java)!!
        manager.activeNetwork?.let { shadowOfNetwork(manager).setNetworkCapabilities(it, NetworkCapabilities.Builder().build()) }
    }

    @Test
    fun anOfflineReportWaitsInTheQueueAndIsSentWhenTheNetworkReturns() {
        val email = "report-offline-${System.nanoTime()}@ralvolia.example"
        val env = signIn(email)
        openFlow(env)
        waitFor(text(R.string.feedback_help_title))
        click(R.string.feedback_report_issue)
        describeReviewAndSubmit("Playback stops on the second recording")
        waitFor(text(R.string.feedback_saved_title))
        click(R.string.feedback_my_feedback)
        waitFor(text(R.string.feedback_pending_waiting))
        assertTrue(sent(email).isEmpty())
        // The page's first load ends before the network returns, so its answer (no reports yet)
        // can't land after the report is sent.
        compose.waitUntil(10_000) { !env.feedbackStore.isLoading.value }

        PhoneNetwork.up()
        waitFor("FB-00001")
        assertEquals(1, sent(email).size)
        compose.onNodeWithText(text(R.string.feedback_pending_waiting)).assertDoesNotExist()
    }

    @Test
    fun listsMyReportsPageByPageAndOpensOneWithItsScreenshot() {
        PhoneNetwork.up()
        val env = signIn("my-feedback-${System.nanoTime()}@ralvolia.example")
        val jpeg = ByteArrayOutputStream().also {
            Bitmap.createBitmap(40, 60, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it)
        }.toByteArray()
        // The store sends on the main looper, so it is pumped while the reports go out.
        val sending = Thread {
            runBlocking {
                env.feedbackStore.submit("The first report", jpeg, null, false)
                repeat(20) { env.feedbackStore.submit("Report ${it + 2}", null, null, false) }
            }
        }.apply { start() }
        while (sending.isAlive) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        openFlow(env)
        waitFor(text(R.string.feedback_help_title))
        click(R.string.feedback_my_feedback)
        waitFor("FB-00021")
        // The first page holds the newest 20 (it replaces the reports the sends left in the
        // store); the oldest comes with the next page.
        compose.waitUntil(10_000) { compose.onAllNodesWithText("FB-00001").fetchSemanticsNodes().isEmpty() }
        // Load more waits for the first page to finish loading.
        compose.waitUntil(10_000) { runCatching { compose.onNodeWithText(text(R.string.feedback_load_more)).assertIsEnabled() }.isSuccess }
        click(R.string.feedback_load_more)
        waitFor("FB-00001")
        compose.onNodeWithText("FB-00001").performScrollTo().performClick()
        waitFor("The first report")
        compose.waitUntil(10_000) {
            compose.onAllNodes(androidx.compose.ui.test.hasContentDescription(text(R.string.feedback_submitted_screenshot)))
                .fetchSemanticsNodes().isNotEmpty()
        }
    }

}
