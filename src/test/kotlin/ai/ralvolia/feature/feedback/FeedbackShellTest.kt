/*
 * Runs the help and feedback screens inside the signed-in shell and checks what reaches
 * BackendStandIn. Reports are written through the UI or directly through the environment's
 * FeedbackStore. sent() reads them back from the account's feedback map under the backend lock. A
 * fresh account's first report is numbered FB-00001, and the tests use these numbers to tell
 * reports apart and check their order. Going offline is driven through the shadow
 * ConnectivityManager and its callbacks, and PhoneNetwork.up() restores the network. Screenshots
 * come from ScreenCapture.taken.
 */
package ai.ralvolia.feature.feedback

import ai.ralvolia.SignedInShell
import ai.ralvolia.stubs.keystore.AndroidKeyStoreProvider
import ai.ralvolia.stubs.network.PhoneNetwork
import ai.ralvolia.stubs.screencapture.ScreenCapture
import android.content.Intent
import android.graphics.Bitmap
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import androidx.compose.ui.layout.positionInRoot
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performTextInput
import java.io.ByteArrayOutputStream
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Help and feedback as their users reach them: the shell's "Me" button then Help, or a screenshot on a tab; signed in. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class FeedbackShellTest {
    private val app = SignedInShell()
    @get:Rule val rules = app.rules

    private fun text(id: Int) = app.string(id)

    /** Opens Help from the profile. */
    private fun openHelp() {
        app.clickDescription(text(ai.ralvolia.R.string.shell_me))
        app.click(text(ai.ralvolia.feature.profile.R.string.profile_help))
        app.awaitText(text(R.string.feedback_help_title))
    }

    /** Types the description, reviews it and submits it. */
    private fun describeReviewAndSubmit(description: String) {
        // Waits until a text field exists, then types into it. onNode fails if more than one field
        // matches.
        app.await { app.rule.onAllNodes(hasSetTextAction()).fetchSemanticsNodes().isNotEmpty() }
        app.rule.onNode(hasSetTextAction()).performTextInput(description)
        app.click(text(R.string.feedback_review))
        app.awaitText(text(R.string.feedback_review_title))
        app.click(text(R.string.feedback_submit))
    }

    /**
     * Copies the account's reports under the backend lock, giving a snapshot list.
     */
    private fun sent() = synchronized(app.backend) { app.account().feedback.values.toList() }

    @Test
    fun readsTheHelpPageAndTheQuickGuide() {
        app.signIn()
        openHelp()
        app.awaitText(text(R.string.feedback_quick_title))
        app.awaitText(text(R.string.feedback_quick_body))
    }

    @Test
    fun reportsAnIssueWithDiagnosticsAndGetsItsReportNumber() {
        app.signIn()
        openHelp()
        app.click(text(R.string.feedback_report_issue))
        describeReviewAndSubmit("The to-do list stays empty after a sync")
        app.awaitText("FB-00001")
        app.rule.onNodeWithText(text(R.string.feedback_received_title)).assertExists()
        val metadata = sent().single().metadata
        // The description is stored as a JSON string, so its text form keeps the quotes.
        assertEquals("\"The to-do list stays empty after a sync\"", metadata["description"].toString())
        // Diagnostics record the page the report came from, help here.
        assertTrue(metadata["diagnostics"].toString().contains("\"page\":\"help\""))
    }

    @Test
    fun anOfflineReportWaitsInTheQueueAndIsSentWhenTheNetworkReturns() {
        app.signIn()
        // The phone loses its Internet connection, as Android tells the app's network callbacks.
        val manager = app.rule.activity.getSystemService(ConnectivityManager::class.java)!!
        val network = manager.activeNetwork!!
        // Capabilities with nothing set. Each registered callback is told of them directly.
        val none = NetworkCapabilities.Builder().build()
        shadowOf(manager).setNetworkCapabilities(network, none)
        shadowOf(manager).networkCallbacks.forEach { it.onCapabilitiesChanged(network, none) }
        // Waits until the app's connectivity reads offline before opening help, so the submit
        // happens offline.
        app.await { !app.environment.connectivity.isOnline.value }
        openHelp()
        app.click(text(R.string.feedback_report_issue))
        describeReviewAndSubmit("Playback stops on the second recording")
        app.awaitText(text(R.string.feedback_saved_title))
        app.click(text(R.string.feedback_my_feedback))
        app.awaitText(text(R.string.feedback_pending_waiting))
        // Nothing has reached the backend while offline.
        assertTrue(sent().isEmpty())
        // The page's first load ends before the network returns, so its answer (no reports yet)
        // can't land after the report is sent.
        app.await { !app.environment.feedbackStore.isLoading.value }

        // Bringing the network back lets the queued report go out. It then gets its number and
        // leaves the waiting state.
        PhoneNetwork.up()
        app.awaitText("FB-00001")
        assertEquals(1, sent().size)
        app.await { app.rule.onAllNodesWithText(text(R.string.feedback_pending_waiting)).fetchSemanticsNodes().isEmpty() }
    }

    @Test
    fun listsMyReportsPageByPageAndOpensOneWithItsScreenshot() {
        app.signIn()
        val store = app.environment.feedbackStore
        // A 40 by 60 JPEG at quality 90, attached to the first report so it can be shown when that
        // report is opened.
        val jpeg = ByteArrayOutputStream().also {
            Bitmap.createBitmap(40, 60, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it)
        }.toByteArray()
        // The store sends on the main looper, which await() keeps turning while the reports go out.
        val sending = Thread {
            // Sends 21 reports: the first with the JPEG, then Report 2 to Report 21. They are
            // numbered FB-00001 to FB-00021.
            runBlocking {
                store.submit("The first report", jpeg, null, false)
                repeat(20) { store.submit("Report ${it + 2}", null, null, false) }
            }
        }.apply { start() }
        // await keeps turning the main looper until the sending thread ends.
        app.await { !sending.isAlive }
        openHelp()
        app.click(text(R.string.feedback_my_feedback))
        app.awaitText("FB-00021")
        // The first page holds the newest 20 (it replaces the reports the sends left in the
        // store); the oldest comes with the next page.
        app.await { app.rule.onAllNodesWithText("FB-00001").fetchSemanticsNodes().isEmpty() }
        // Load more waits for the first page to finish loading.
        app.await { runCatching { app.rule.onNodeWithText(text(R.string.feedback_load_more)).assertIsEnabled() }.isSuccess }
        app.click(text(R.string.feedback_load_more))
        // The next page goes below the first.
        app.awaitText("FB-00001")
        // Gives a report row's y position in the root. A smaller value is higher on screen.
        val top = { number: String -> app.rule.onNodeWithText(number).fetchSemanticsNode().positionInRoot.y }
        assertTrue(top("FB-00002") < top("FB-00001"))
        app.click("FB-00001")
        app.awaitText("The first report")
        // The opened report shows its screenshot, found by content description.
        app.awaitDescription(text(R.string.feedback_submitted_screenshot))
    }

    @Test
    fun afterAScreenshotOnATabReportsAnIssueWithIt() {
        app.signIn()
        app.openTab("Todo")
        ScreenCapture.taken(app.rule.activity)
        app.click(text(R.string.feedback_prompt_report))
        app.awaitText(text(R.string.feedback_screenshot_attached))
        describeReviewAndSubmit("The screenshot shows a wrong date")
        app.awaitText("FB-00001")
        val report = sent().single()
        assertTrue(report.screenshot != null)
        assertTrue(report.metadata["diagnostics"].toString().contains("\"page\":\"todo\""))
    }

    @Test
    fun afterAScreenshotSharesIt() {
        app.signIn()
        app.openTab("Todo")
        ScreenCapture.taken(app.rule.activity)
        app.click(text(R.string.feedback_prompt_share))
        app.click(text(R.string.feedback_share_with))
        val application = app.rule.activity.application
        // The chooser may have been started from the application or from the activity, so both are
        // checked.
        val chooser = shadowOf(application).nextStartedActivity ?: shadowOf(app.rule.activity).nextStartedActivity
        // Uses the typed getParcelableExtra overload, which Android offers from API 33.
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        val uri = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        // The stream Uri comes from the app's FileProvider authority rather than a raw file path.
        assertEquals("ai.ralvolia.feedback.fileprovider", uri.authority)
        // The shared file is the screenshot's JPEG in the provider's cache folder.
        val file = java.io.File(application.cacheDir, "feedback/" + uri.lastPathSegment)
        assertTrue(file.length() > 0)
    }

    companion object {
        @BeforeClass @JvmStatic
        fun keystore() = AndroidKeyStoreProvider.install()
    }
}
