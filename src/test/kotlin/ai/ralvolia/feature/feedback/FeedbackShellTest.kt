package ai.ralvolia.feature.feedback

import ai.ralvolia.SignedInShell
import ai.ralvolia.stubs.keystore.AndroidKeyStoreProvider
import ai.ralvolia.stubs.screencapture.ScreenCapture
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performTextInput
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

    /** Signs in and opens Help from the profile. */
    private fun openHelp() {
        app.signIn()
        app.clickDescription(text(ai.ralvolia.R.string.shell_me))
        app.click(text(ai.ralvolia.feature.profile.R.string.profile_help))
        app.awaitText(text(R.string.feedback_help_title))
    }

    /** Types the description, reviews it and submits it. */
    private fun describeReviewAndSubmit(description: String) {
        app.await { app.rule.onAllNodes(hasSetTextAction()).fetchSemanticsNodes().isNotEmpty() }
        app.rule.onNode(hasSetTextAction()).performTextInput(description)
        app.click(text(R.string.feedback_review))
        app.awaitText(text(R.string.feedback_review_title))
        app.click(text(R.string.feedback_submit))
    }

    private fun sent() = synchronized(app.backend) { app.account().feedback.values.toList() }

    @Test
    fun readsTheHelpPageAndTheQuickGuide() {
        openHelp()
        app.awaitText(text(R.string.feedback_quick_title))
        app.awaitText(text(R.string.feedback_quick_body))
    }

    @Test
    fun reportsAnIssueWithDiagnosticsAndGetsItsReportNumber() {
        openHelp()
        app.click(text(R.string.feedback_report_issue))
        describeReviewAndSubmit("The to-do list stays empty after a sync")
        app.awaitText("FB-00001")
        app.rule.onNodeWithText(text(R.string.feedback_received_title)).assertExists()
        val metadata = sent().single().metadata
        assertEquals("\"The to-do list stays empty after a sync\"", metadata["description"].toString())
        assertTrue(metadata["diagnostics"].toString().contains("\"page\":\"help\""))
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
        val chooser = shadowOf(application).nextStartedActivity ?: shadowOf(app.rule.activity).nextStartedActivity
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        val uri = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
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
