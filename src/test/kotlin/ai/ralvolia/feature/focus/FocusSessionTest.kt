package ai.ralvolia.feature.focus

import ai.ralvolia.SignedInShell
import ai.ralvolia.stubs.backend.FocusSession
import ai.ralvolia.stubs.backend.now
import ai.ralvolia.stubs.keystore.AndroidKeyStoreProvider
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.performClick
import org.junit.Assert.assertEquals
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** A focus session from the Focus tab on the backend stand-in, paused and ended early, or run out. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class FocusSessionTest {
    private val app = SignedInShell()
    @get:Rule val rules = app.rules

    /** Waits for [text]'s button to be enabled: the buttons wait while an action is pending. */
    private fun awaitEnabled(text: String) =
        app.await { app.rule.onAllNodes(hasText(text) and hasClickAction() and isEnabled()).fetchSemanticsNodes().isNotEmpty() }

    private fun focus() = synchronized(app.backend) { app.account().focus }

    @Test
    fun aPickedLengthStartsPausesResumesAndEndsEarly() {
        app.signIn()
        app.openTab("Focus")
        app.awaitText(app.string(R.string.focus_action_start))
        app.clickDescription("25 minutes")
        app.awaitText(app.string(R.string.focus_minutes_selected, 25))
        app.clickAction(app.string(R.string.focus_action_start))
        app.await { focus()?.state == "running" }
        assertEquals(25 * 60, focus()!!.durationSeconds)
        // Each step sends the revision the last one returned; the stand-in refuses a stale one.
        val pause = app.string(R.string.focus_action_pause)
        val resume = app.string(R.string.focus_action_continue)
        awaitEnabled(pause)
        app.clickAction(pause)
        app.await { focus()?.state == "paused" }
        awaitEnabled(resume)
        app.clickAction(resume)
        app.await { focus()?.state == "running" }
        awaitEnabled(pause)

        val end = app.string(R.string.focus_action_end_session)
        app.clickAction(end)
        val confirm = hasText(end) and hasClickAction() and hasAnyAncestor(isDialog())
        app.await { app.rule.onAllNodes(confirm).fetchSemanticsNodes().isNotEmpty() }
        app.rule.onNode(confirm).performClick()
        app.await { focus()?.state == "ended" }
        app.awaitText(app.string(R.string.focus_status_session_ended))
        // The ended seed shows for 1.8 s on the composition's clock, then the tab picks a length again.
        app.rule.mainClock.advanceTimeBy(2_000)
        app.awaitText(app.string(R.string.focus_action_start))
    }

    @Test
    fun aSessionThatRunsOutIsCompletedWithItsReward() {
        app.signIn()
        app.openTab("Focus")
        app.clickDescription("25 minutes")
        app.clickAction(app.string(R.string.focus_action_start))
        app.await { focus()?.state == "running" }
        // On the stand-in the session began 25 minutes less three seconds ago; the app's next poll
        // reads the near deadline and its countdown completes the session.
        synchronized(app.backend) { focus()!!.runningSince = now().minusSeconds(25 * 60L - 3) }
        app.await { focus()?.state == "completed" }
        app.awaitDescription(app.string(R.string.focus_complete_accessibility, 25))
        app.clickAction(app.string(R.string.focus_action_new_focus))
        app.awaitText(app.string(R.string.focus_action_start))
    }

    @Test
    fun todaysMinutesShowWhenTheServerKeepsNoZone() {
        // A fixed preference with an empty zone: today is asked for, and kept, in the device's zone.
        synchronized(app.backend) {
            val account = app.account().apply { timeZoneMode = "fixed"; timeZone = "" }
            account.focusHistory += FocusSession(app.backend.newId("fcs"), 30 * 60, now()).apply {
                state = "ended"
                runningSince = null
                elapsedBeforeRun = 21 * 60L
                endedAt = now()
            }
        }
        app.signIn()
        app.openTab("Focus")
        app.awaitDescription(app.string(R.string.focus_today_accessibility, 21))
    }

    companion object {
        @BeforeClass @JvmStatic fun keystore() = AndroidKeyStoreProvider.install()
    }
}
