/*
 * Bundles everything the schedule tab renders into one immutable value: the zone and dates behind
 * the calendar, fetched schedules, memos and device events, expanded sections, and loading,
 * connection and error flags.
 */
package ai.ralvolia.feature.schedule

import ai.ralvolia.network.models.MemoItem
import ai.ralvolia.network.models.ScheduleItem
import java.time.LocalDate
import java.time.ZoneId

/** Immutable snapshot consumed by the schedule tab. */
data class ScheduleTabUiState(
  val isSignedIn: Boolean = true,
  val zone: ZoneId,
  val today: LocalDate,
  val selectedDate: LocalDate,
  val visibleWeek: LocalDate,
  val markedDates: Set<LocalDate> = emptySet(),
  val schedules: List<ScheduleItem> = emptyList(),
  val memos: List<MemoItem> = emptyList(),
  val calendarEvents: List<DeviceCalendarEvent> = emptyList(),
  val expanded: Set<ScheduleSection> = emptySet(),
  val isLoading: Boolean = false,
  val calendarIsConnected: Boolean = false,
  val calendarError: DeviceCalendarError? = null,
  val showsUpdateError: Boolean = false,
) {
  /**
   * Recomputed on every read, so it never drifts from selectedDate and today.
   */
  val isViewingToday: Boolean
    get() = selectedDate == today
}
