/*
 * Streak and activity counters; the week list defaults to seven false flags.
 */
package ai.ralvolia.feature.statistics

data class StatisticsMetrics(
    val dayStreak: Int = 0,
    val completedToday: Int = 0,
    val activeDaysInLastWeek: List<Boolean> = List(7) { false },
)
