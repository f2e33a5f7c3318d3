package ai.ralvolia.feature.schedule

import ai.ralvolia.network.models.MemoItem
import ai.ralvolia.network.models.ScheduleItem
import java.time.LocalDate
import java.time.ZoneId

/**
 * One day of the schedule: that day's schedules, memos, and calendar events.
 *
 * Every grouping question the Day view asks — which section an item belongs to, how many items a
 * section holds, where the initial jump should land — is answered here rather than in the composable.
 */
class ScheduleDay(
    val date: LocalDate,
    val zone: ZoneId,
    val schedules: List<ScheduleItem>,
    val memos: List<MemoItem>,
    val events: List<DeviceCalendarEvent>,
) {
    /**
     * Includes unfinished items that cover this day but start on another, since a start minute
     * counts only on the item's own date.
     */
    val untimedSchedules: List<ScheduleItem>
        get() = schedules.filter { !it.done && it.startMinuteOn(date) == null }

    val completedSchedules: List<ScheduleItem>
        get() = schedules.filter { it.done }

    val untimedMemos: List<MemoItem>
        get() = memos.filter { !it.done }

    val completedMemos: List<MemoItem>
        get() = memos.filter { it.done }

    /** Calendar events with no hour of their own. */
    val allDayEvents: List<DeviceCalendarEvent>
        get() = events.filter { it.isAllDay }

    /** Unfinished schedules whose start on this day falls in [section]'s minute range. */
    fun timedSchedules(section: ScheduleSection): List<ScheduleItem> =
        schedules.filter { !it.done && it.startMinuteOn(date)?.let { minute -> minute in section.minutes!! } == true }

    /** Events whose start on this day, in [zone], falls in [section]'s minute range. */
    fun timedEvents(section: ScheduleSection): List<DeviceCalendarEvent> =
        events.filter { it.startMinute(date, zone)?.let { minute -> minute in section.minutes!! } == true }

    fun isEmpty(): Boolean = schedules.isEmpty() && memos.isEmpty() && events.isEmpty()

    /**
     * Every section other than Untimed and Completed must have minutes, or the !! in the timed
     * filters throws.
     */
    fun count(section: ScheduleSection): Int = when (section) {
        ScheduleSection.Untimed -> untimedMemos.size + untimedSchedules.size + allDayEvents.size
        ScheduleSection.Completed -> completedMemos.size + completedSchedules.size
        else -> timedSchedules(section).size + timedEvents(section).size
    }

    /**
     * The section to open on: for today, the one matching the current hour, otherwise Morning.
     * If that section is empty, the first section that has anything; null if none has.
     */
    fun relevantSection(isToday: Boolean, hourNow: Int): ScheduleSection? {
        // Indexes 0 to 2 must match home below. Untimed is last, so it is only the final fallback;
        // Completed is never opened on.
        val candidates = listOf(ScheduleSection.Morning, ScheduleSection.Afternoon, ScheduleSection.Evening, ScheduleSection.Untimed)
        val empty = candidates.map { count(it) == 0 }
        // Not today, or before noon: Morning. Hours 12 to 16: Afternoon; 17 and later: Evening.
        // Hour 14 gives index 1.
        val home = when {
            !isToday -> 0
            hourNow >= 12 -> if (hourNow < 17) 1 else 2
            else -> 0
        }
        // Fall back only as far as the first non-empty section.
        return candidates.getOrNull(if (empty[home]) empty.indexOfFirst { !it } else home)
    }
}
