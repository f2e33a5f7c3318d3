/*
 * Tests the rules behind the schedule editor and agenda without a device. ScheduleDraft must
 * report one validation problem at a time and keep a Google item's span when its date moves.
 * ScheduleDay must pick the section to open from the hour and from which sections hold items.
 */
package ai.ralvolia.feature.schedule

import ai.ralvolia.network.models.ScheduleItem
import java.time.LocalDate
import java.time.ZoneOffset
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test

/** The rules the agenda and the item editor rest on. */
class ScheduleRulesTest {
    private val day = LocalDate.of(2026, 3, 4)

    @Test
    fun draftReportsTheFirstProblemAndNeedsATitle() {
        // Minutes are counted from midnight: 600 is 10:00 and 540 is 9:00, so the end comes before
        // the start.
        val draft = ScheduleDraft(title = "Dentist", notes = "", date = day, startMinute = 600, endMinute = 540)
        assertEquals(ScheduleDraftProblem.EndTimeNotAfterStart, draft.problem)
        assertEquals(ScheduleDraftProblem.EndTimeWithoutStart, draft.copy(startMinute = null).problem)
        // The times are still 10:00 to 9:00 here, yet the date problem is the one reported.
        assertEquals(ScheduleDraftProblem.EndDateBeforeDate, draft.copy(endDate = day.minusDays(1)).problem)
        // Across days an end earlier on the clock is fine.
        assertNull(draft.copy(endDate = day.plusDays(1)).problem)
        // The times are valid here (660 is 11:00), so only the blank title stops saving.
        assertFalse(draft.copy(title = "  ", endMinute = 660).canSave)
    }

    @Test
    fun googleItemsKeepTheirSpanWhenTheStartMoves() {
        val item = ScheduleItem(title = "Trip", date = "2026-03-04", endDate = "2026-03-06", source = ScheduleItem.SOURCE_GOOGLE)
        // of returns null for some items; the !! makes the test fail if it does so for this Google
        // item.
        val draft = ScheduleDraft.of(item)!!
        // A two-day span starting on the 4th and moved to the 6th ends on the 8th, and the title
        // is saved without its spaces.
        val moved = draft.copy(title = " Trip ", date = day.plusDays(2)).applyTo(item)
        assertEquals("2026-03-06", moved.date)
        assertEquals("2026-03-08", moved.endDate)
        assertEquals("Trip", moved.title)
    }

    @Test
    fun dayOpensOnTheSectionOfTheHourOrTheFirstWithItems() {
        // 7 * 60 is 7:00 and 19 * 60 is 19:00.
        val morning = ScheduleItem(title = "Run", date = day.toString(), startMinute = 7 * 60)
        val evening = ScheduleItem(title = "Dinner", date = day.toString(), startMinute = 19 * 60)
        val both = ScheduleDay(day, ZoneOffset.UTC, listOf(morning, evening), emptyList(), emptyList())
        // Today at 18:00 opens Evening, which holds an item.
        assertEquals(ScheduleSection.Evening, both.relevantSection(isToday = true, hourNow = 18))
        // On any other day the first section with items opens.
        assertEquals(ScheduleSection.Morning, both.relevantSection(isToday = false, hourNow = 18))
        // The afternoon is empty, so the first section with anything opens.
        assertEquals(ScheduleSection.Morning, both.relevantSection(isToday = true, hourNow = 14))
        // A done item is counted under Completed.
        val done = ScheduleDay(day, ZoneOffset.UTC, listOf(morning.copy(done = true)), emptyList(), emptyList())
        assertEquals(1, done.count(ScheduleSection.Completed))
        // When the day's only item is done, no section is picked.
        assertNull(done.relevantSection(isToday = true, hourNow = 9))
    }
}
