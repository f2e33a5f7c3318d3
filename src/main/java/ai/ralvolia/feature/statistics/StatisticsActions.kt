/*
 * Bundles the statistics screen's callbacks; each defaults to a no-op, so callers pass only the
 * handlers they use.
 */
package ai.ralvolia.feature.statistics

import ai.ralvolia.appcore.DailyCheckIn

data class StatisticsActions(
    val onBack: () -> Unit = {},
    val onSelectWeek: (Boolean) -> Unit = {},
    val onRetryFocus: () -> Unit = {},
    val onToggleReminder: (DailyCheckIn, Boolean) -> Unit = { _, _ -> },
    val onSetReminderTime: (DailyCheckIn, Int, Int) -> Unit = { _, _, _ -> },
    val onOpenNotificationSettings: () -> Unit = {},
)
