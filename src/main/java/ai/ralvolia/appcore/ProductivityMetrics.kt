/*
 * Derives dashboard statistics from completion events at a given instant and time zone: how many
 * items were finished today, the current run of consecutive active days, and which of the last
 * seven days had any completion. Timestamps that are missing or not ISO offset date-times are
 * dropped before anything is counted. Days are calendar dates in the supplied zone, so the same
 * events can give different results in different zones.
 */
package ai.ralvolia.appcore

import ai.ralvolia.network.models.CompletionEvent
import java.time.Instant
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.DateTimeParseException

@ConsistentCopyVisibility
data class ProductivityMetrics private constructor(val completedToday: Int, val dayStreak: Int, val activeDaysInLastWeek: List<Boolean>) {
    companion object {
        operator fun invoke(
            events: List<CompletionEvent>,
            now: Instant = Instant.now(),
            zone: ZoneId = ZoneId.systemDefault(),
        ): ProductivityMetrics {
            // Every parsable event counts toward active days and the streak, including repeated
            // completions of one item.
            val completed = events.mapNotNull { parseInternetDateTime(it.completedAt) }
            // Events are grouped per item by kind and id, and only each item's latest completion
            // is kept, so an item finished twice today counts once.
            val lastByItem = events
                .groupBy { "${it.itemKind}:${it.itemId}" }
                .values
                .mapNotNull { rows -> rows.mapNotNull { parseInternetDateTime(it.completedAt) }.maxOrNull() }
            val today = now.atZone(zone).toLocalDate()
            // An item whose latest completion is before today is not counted, even if it was also
            // completed today by an earlier-timestamped event elsewhere in its group.
            val completedToday = lastByItem.count { it.atZone(zone).toLocalDate() == today }
            val completionDays = completed.map { it.atZone(zone).toLocalDate() }.toSet()
            // Index 0 is six days ago and index 6 is today, so the list always has seven entries.
            val activeDays = (6 downTo 0).map { completionDays.contains(today.minusDays(it.toLong())) }
            // With no completion today the streak is counted from yesterday; for example, activity
            // yesterday and the day before but not today gives 2, and activity today, yesterday
            // and the day before gives 3.
            var streakDay = if (completedToday > 0) today else today.minusDays(1)
            var streak = 0
            while (completionDays.contains(streakDay)) {
                streak += 1
                streakDay = streakDay.minusDays(1)
            }
            return ProductivityMetrics(completedToday, streak, activeDays)
        }

        /**
         * Null input or a parse failure gives null, so callers skip that event instead of failing.
         */
        internal fun parseInternetDateTime(raw: String?): Instant? = raw?.let {
            try {
                OffsetDateTime.parse(it, DateTimeFormatter.ISO_OFFSET_DATE_TIME).toInstant()
            } catch (_: DateTimeParseException) {
                null
            }
        }
    }
}
