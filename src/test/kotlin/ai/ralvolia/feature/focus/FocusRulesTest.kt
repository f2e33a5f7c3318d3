/*
 * Unit-tests FocusTabModel and FocusStatisticsUiState directly, with no UI or network. Each test
 * builds its own model or state value, so the tests share nothing. The session helper makes
 * 25-minute FocusSession values that differ only in state and id. The completion test depends on
 * call order: a session counts as completed only after it was applied as running, and
 * markCompletionProcessed hands a session out once until allowCompletionRetry reopens it.
 */
package ai.ralvolia.feature.focus

import ai.ralvolia.feature.statistics.FocusStatisticsUiState
import ai.ralvolia.feature.statistics.requestedDays
import ai.ralvolia.network.models.FocusSession
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import java.time.LocalDate

/** The Focus tab's session rules and the statistics' week totals. */
class FocusRulesTest {
    /**
     * 1500 seconds is 25 minutes, the reward the completion test expects. Only state and id vary
     * between the sessions built here.
     */
    private fun session(state: String, id: String = "f1") = FocusSession(
        id = id, state = state, durationSeconds = 1500, remainingSeconds = 0, elapsedSeconds = 1500,
        startedAt = "2026-12-15T09:00:00Z", updatedAt = "2026-12-15T09:25:00Z", revision = 1,
    )

    @Test
    fun savedLengthsAreClampedAndZeroFallsBackToTheDefault() {
        val model = FocusTabModel()
        // 500 is above the longest length, so it is clamped to 180 minutes.
        model.loadSelection(500)
        assertEquals(180, model.selectedMinutes)
        model.loadSelection(0)
        assertEquals(FocusTabModel.DEFAULT_MINUTES, model.selectedMinutes)
    }

    @Test
    fun aCompletionIsRewardedOnlyWhenSeenRunningFirstAndIsHandedOffOnce() {
        val model = FocusTabModel()
        // This session was never applied as running, so its completion shows no reward.
        model.applyCloudSession(session("completed"), 0, null, null) {}
        assertFalse(model.completionVisible)
        model.applyCloudSession(session("running", "f2"), 60, null, null) {}
        // Session f2 was seen running just before, so this completion is rewarded: 1500 s gives 25
        // minutes.
        model.applyCloudSession(session("completed", "f2"), 0, null, null) {}
        assertTrue(model.completionVisible)
        assertEquals(25, model.uiState(0, false).reward?.minutes)

        val running = session("running", "f3")
        // The first hand-off returns the same instance. A second one returns null until
        // allowCompletionRetry clears the mark.
        assertSame(running, model.markCompletionProcessed(running))
        assertNull(model.markCompletionProcessed(running))
        model.allowCompletionRetry(running)
        assertSame(running, model.markCompletionProcessed(running))
    }

    @Test
    fun aWeekTotalNeedsEveryDayUpToToday() {
        val wednesday = LocalDate.of(2026, 12, 16)
        // For this Wednesday, four days are requested.
        assertEquals(4, requestedDays(wednesday).size)
        // drop(1) leaves out the first requested day, so the total is unknown (null) rather than a
        // partial sum.
        val partial = FocusStatisticsUiState(wednesday, showsWeek = true, dailySeconds = requestedDays(wednesday).drop(1).associateWith { 30 })
        assertNull(partial.totalMinutes)
        // All four days at 30 s each make 120 s, which is 2 minutes.
        val full = partial.copy(dailySeconds = requestedDays(wednesday).associateWith { 30 })
        assertEquals(2, full.totalMinutes)
    }
}
