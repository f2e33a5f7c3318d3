/*
 * Groups the callbacks a schedule tab calls for week navigation, date choice, toggling sections,
 * schedules and memos, opening views and retrying; each defaults to a no-op.
 */
package ai.ralvolia.feature.schedule

import ai.ralvolia.network.models.MemoItem
import ai.ralvolia.network.models.ScheduleItem
import java.time.LocalDate

/**
 * As a data class, copy can swap single callbacks while the others keep their values.
 */
data class ScheduleTabActions(
    val onPreviousWeek: () -> Unit = {},
    val onNextWeek: () -> Unit = {},
    val onReturnToday: () -> Unit = {},
    val onSelectDate: (LocalDate) -> Unit = {},
    val onOpenCalendars: () -> Unit = {},
    val onToggleSection: (ScheduleSection) -> Unit = {},
    val onToggleSchedule: (ScheduleItem) -> Unit = {},
    val onToggleMemo: (MemoItem) -> Unit = {},
    val onOpenDetail: (ScheduleReadOnlyDetail) -> Unit = {},
    val onOpenSchedule: (ScheduleItem) -> Unit = {},
    val onRetry: () -> Unit = {}
)
