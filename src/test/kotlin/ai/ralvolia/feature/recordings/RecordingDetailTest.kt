/*
 * Seeds recordings on BackendStandIn for the signed-in account and works through a recording's
 * detail page in the Compose UI: playback, transcript, mind map, summary, starting transcription
 * and action items. instantStages sets the backend's stageMillis to 0 before each test, so seeded
 * recordings are processed at once. timedStages sets it back to 3 000 ms afterwards, because
 * stageMillis lives on the BackendStandIn object and is shared across tests. Tests read and change
 * a recording through recording() under the backend's lock, then wait for the page or the backend
 * to show the action's effect.
 */
package ai.ralvolia.feature.recordings

import ai.ralvolia.SignedInShell
import ai.ralvolia.stubs.backend.BackendStandIn
import ai.ralvolia.stubs.keystore.AndroidKeyStoreProvider
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import java.time.Instant
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** A recording's detail page, opened from the Recordings tab, against the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class RecordingDetailTest {
    private val app = SignedInShell()
    @get:Rule val rules = app.rules
    /**
     * The Compose rule, kept for node queries that go beyond SignedInShell's helpers.
     */
    private val rule = app.rule

    /** Processing stages finish at once. */
    @Before fun instantStages() { BackendStandIn.stageMillis = 0 }
    @After fun timedStages() { BackendStandIn.stageMillis = 3_000 }

    /** A recording as the recorder uploads it; returns its id. */
    private fun seed(title: String, seconds: Double = 60.0) = BackendStandIn.seedRecording(app.email, title, seconds)

    /** Opens [title] from the library, once every store is the account's (see RecordingsTabTest.signIn). */
    private fun open(title: String) {
        // The summary section title shows only once the detail page has loaded, so later taps find
        // their targets.
        app.signIn()
        app.openTab("Todo")
        app.openTab("Recordings")
        app.described(title).performClick()
        app.awaitText(app.string(R.string.recordings_detail_summary_title))
    }

    /**
     * getValue throws if the id is not on the account, which fails the test.
     */
    private fun recording(id: String) = synchronized(app.backend) { app.account().recordings.getValue(id) }

    @Test
    fun playsTheRecordingStreamedFromTheBackend() {
        seed("Team call", seconds = 90.0)
        open("Team call")
        app.clickDescription(app.string(R.string.recordings_detail_playback_play))
        app.awaitDescription(app.string(R.string.recordings_detail_playback_pause))
        // The position slider moves on (the audio thread's clock can run ahead of the main looper's
        // ticks, so no one second is certain to show).
        val slider = app.described(app.string(R.string.recordings_detail_playback_position))
        // Allows up to 40 s for the slider's current value to rise above 0.
        app.await(40_000) { slider.fetchSemanticsNode().config[SemanticsProperties.ProgressBarRangeInfo].current > 0f }
        app.clickDescription(app.string(R.string.recordings_detail_playback_pause))
        app.awaitDescription(app.string(R.string.recordings_detail_playback_play))
    }

    @Test
    fun readsTheTranscriptBySpeaker() {
        seed("Team call", seconds = 90.0)
        open("Team call")
        app.click(app.string(R.string.recordings_detail_section_transcript))
        // The label joins speaker 2's name and its start time with " · ".
        app.awaitText(app.string(R.string.recordings_detail_speaker, 2) + " · 0:15")
        app.awaitText("Team call, part 1 (0:00-0:15).")
    }

    @Test
    fun picksAMindMapPointAndPlaysItsSource() {
        seed("Team call", seconds = 90.0)
        open("Team call")
        app.clickDescription(app.string(R.string.recordings_mindmap_show_outline))
        app.click("Team call 0:00-1:00")
        app.awaitText("“Team call, part 1 (0:00-0:15).”")
        // Plays the source of the quote picked from the outline, from 0:00.
        app.click(app.string(R.string.recordings_detail_source_play, "0:00"))
        app.awaitDescription(app.string(R.string.recordings_detail_playback_pause))
    }

    @Test
    fun regeneratesTheSummaryAndRefusesTooSoonAgain() {
        val id = seed("Team call", seconds = 90.0)
        open("Team call")
        val earlier = Instant.now().minusSeconds(120)
        // Sets the last summary to 120 s ago, outside the one-minute window, so the first
        // regeneration is allowed.
        synchronized(app.backend) { recording(id).summaryAt = earlier }
        app.click(app.string(R.string.recordings_detail_resummarize))
        app.click(app.string(R.string.recordings_detail_resummarize_confirm))
        // Done once summaryAt moves past the earlier time.
        app.await { recording(id).summaryAt!!.isAfter(earlier) }
        // A second request within the minute is refused and says so.
        val again = hasText(app.string(R.string.recordings_detail_resummarize)) and isEnabled()
        // Waits for the button to be enabled again, after the first request finishes.
        app.await { rule.onAllNodes(again).fetchSemanticsNodes().isNotEmpty() }
        rule.onNode(again).performClick()
        app.click(app.string(R.string.recordings_detail_resummarize_confirm))
        app.awaitText(app.string(R.string.recordings_detail_resummarize_rate_limited))
    }

    @Test
    fun retriesTheTranscriptionOfAnUntranscribedRecording() {
        // Turned off before seeding, so the new recording stays untranscribed until it is retried.
        synchronized(app.backend) { app.account().autoTranscribe = false }
        val id = seed("Late memo")
        open("Late memo")
        app.click(app.string(R.string.recordings_detail_retry_transcription))
        app.await { recording(id).transcriptStartedAt != null }
        app.awaitText(app.string(R.string.recordings_detail_status_complete))
    }

    @Test
    fun startsALongRecordingByHand() {
        // 4 hours, 14 400 s, long enough that it waits for a start by hand.
        val id = seed("All-day workshop", seconds = 4 * 3600.0)
        open("All-day workshop")
        app.awaitText(app.string(R.string.recordings_detail_long_start))
        // It waits for its start by hand, which is no retry.
        assertTrue(rule.onAllNodesWithText(app.string(R.string.recordings_detail_retry_transcription)).fetchSemanticsNodes().isEmpty())
        app.click(app.string(R.string.recordings_detail_long_start))
        app.click(app.string(R.string.recordings_detail_long_confirm_confirm))
        // Confirming the start must set transcriptStartedAt on the backend.
        app.await { recording(id).transcriptStartedAt != null }
    }

    @Test
    fun aStartRefusedForQuotaLinksToTheQuotaScreen() {
        // Six three-hour recordings, 18 hours in all, come before the four-hour one, which is
        // enough for its start to be refused for quota.
        repeat(6) { seed("Lecture $it", seconds = 3 * 3600.0) }
        val id = seed("All-day workshop", seconds = 4 * 3600.0)
        open("All-day workshop")
        app.click(app.string(R.string.recordings_detail_long_start))
        app.click(app.string(R.string.recordings_detail_long_confirm_confirm))
        app.awaitText(app.string(R.string.recordings_detail_long_quota_title))
        // A start refused for quota leaves the recording unstarted.
        assertEquals(null, recording(id).transcriptStartedAt)
        app.click(app.string(R.string.recordings_detail_long_quota_manage))
        // The quota screen's title comes from the profile module's resources.
        app.awaitText(app.string(ai.ralvolia.feature.profile.R.string.profile_quota_transcription))
    }

    @Test
    fun addsAnActionItemToTheTodos() {
        val id = seed("Team call", seconds = 90.0)
        open("Team call")
        app.click(app.string(R.string.recordings_detail_action_track))
        // Tracking an action item records it on the recording and adds a memo to the account.
        app.await { recording(id).trackedActionItems.isNotEmpty() }
        app.awaitText(app.string(R.string.recordings_detail_action_tracked))
        val memo = synchronized(app.backend) { app.account().memos.single() }
        // single() fails unless tracking made exactly one memo.
        assertTrue(memo.toString().contains("Review Team call from 0:00"))
    }

    companion object {
        /**
         * Installs the keystore provider once, before any test in the class runs.
         */
        @BeforeClass @JvmStatic fun keystore() = AndroidKeyStoreProvider.install()
    }
}
