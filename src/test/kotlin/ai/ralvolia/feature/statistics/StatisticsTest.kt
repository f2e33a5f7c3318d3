package ai.ralvolia.feature.statistics

import ai.ralvolia.SignedInShell
import ai.ralvolia.stubs.backend.FocusSession
import ai.ralvolia.stubs.backend.now
import ai.ralvolia.stubs.keystore.AndroidKeyStoreProvider
import androidx.compose.ui.test.onAllNodesWithText
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Job 45: the statistics page, opened from the top bar, shows today's focus minutes from the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class StatisticsTest {
    private val app = SignedInShell()
    @get:Rule val rules = app.rules

    @Test
    fun showsTodaysFocusMinutes() {
        app.signIn()
        synchronized(app.backend) {
            val account = app.account()
            // A 30-minute session ended after 21 minutes.
            account.focusHistory += FocusSession(app.backend.newId("fcs"), 30 * 60, now()).apply {
                state = "ended"
                runningSince = null
                elapsedBeforeRun = 21 * 60L
                endedAt = now()
            }
        }
        app.clickDescription("Statistics")
        app.awaitText(app.string(R.string.statistics_focus_focus))
        app.await { app.rule.onAllNodesWithText("21").fetchSemanticsNodes().isNotEmpty() }
    }

    companion object {
        @BeforeClass @JvmStatic fun keystore() = AndroidKeyStoreProvider.install()
    }
}
