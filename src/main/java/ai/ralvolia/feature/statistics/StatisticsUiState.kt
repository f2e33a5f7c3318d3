/*
 * Screen state for statistics: focus data, metrics, per-check-in reminder preferences, and error,
 * timestamp and permission flags.
 */
package ai.ralvolia.feature.statistics

import ai.ralvolia.appcore.DailyCheckIn
import ai.ralvolia.appcore.DailyReminderPreference

data class StatisticsUiState(
    val focus: FocusStatisticsUiState,
    val hasStatistics: Boolean = false,
    val metrics: StatisticsMetrics = StatisticsMetrics(),
    val reminders: Map<DailyCheckIn, DailyReminderPreference> = emptyMap(),
    val lastError: String? = null,
    val updatedAt: String? = null,
    val notificationsDenied: Boolean = false,
    val permissionRefused: Boolean = false,
) {
    /**
     * A kind with no stored preference falls back to one set at that kind's default hour.
     */
    fun reminder(kind: DailyCheckIn): DailyReminderPreference = reminders[kind] ?: DailyReminderPreference(
        hour = kind.defaultHour,
    )
}
