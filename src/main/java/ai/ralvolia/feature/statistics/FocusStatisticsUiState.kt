/*
 * Focus statistics state keyed by day; totalMinutes turns stored seconds into whole minutes for
 * today or for the requested week days.
 */
package ai.ralvolia.feature.statistics

import androidx.compose.runtime.Immutable
import java.time.LocalDate

@Immutable
data class FocusStatisticsUiState(
    val today: LocalDate,
    val showsWeek: Boolean = false,
    val dailySeconds: Map<LocalDate, Int> = emptyMap(),
    val isLoading: Boolean = false,
    val hasError: Boolean = false,
) {
    val days: List<LocalDate> get() = weekDays(today)

    /** Whole minutes for the displayed scope, or null while any needed day value is missing. */
    val totalMinutes: Int?
        get() =
            if (!showsWeek) {
                dailySeconds[today]?.let { it / 60 }
            } else {
                val requested = requestedDays(today)
                // Any missing day gives null rather than a partial total.
                if (requested.any { it !in dailySeconds }) {
                    null
                } else {
                    // Seconds are summed before dividing, so days of 90 and 90 seconds give 3
                    // minutes, not 1 + 1.
                    requested.sumOf { dailySeconds.getValue(it) } / 60
                }
            }
}
