package ai.ralvolia.feature.feedback

import ai.ralvolia.SignedInShell
import ai.ralvolia.stubs.keystore.AndroidKeyStoreProvider
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.performTextInput
import org.junit.Assert.assertEquals
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Help and feedback as its users reach it: the shell's "Me" button, then Help, signed in. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class FeedbackShellTest {
    private val app = SignedInShell()
    @get:Rule val rules = app.rules

    @Test
    fun reportsAnIssueFromHelpAndGetsItsReportNumber() {
        app.signIn()
        app.clickDescription(app.string(ai.ralvolia.R.string.shell_me))
        app.click(app.string(ai.ralvolia.feature.profile.R.string.profile_help))
        app.click(app.string(R.string.feedback_report_issue))
        app.await { app.rule.onAllNodes(hasSetTextAction()).fetchSemanticsNodes().isNotEmpty() }
        app.rule.onNode(hasSetTextAction()).performTextInput("The to-do list stays empty after a sync")
        app.click(app.string(R.string.feedback_review))
        app.awaitText(app.string(R.string.feedback_review_title))
        app.click(app.string(R.string.feedback_submit))
        app.awaitText("FB-00001")
        val sent = synchronized(app.backend) { app.account().feedback.values.map { it.metadata["description"].toString() } }
        assertEquals(listOf("\"The to-do list stays empty after a sync\""), sent)
    }

    companion object {
        @BeforeClass @JvmStatic
        fun keystore() = AndroidKeyStoreProvider.install()
    }
}
