/*
 * Places a daily hour:minute slot in time and decides whether now falls within fifteen minutes
 * before it or three hours after it.
 */
package ai.ralvolia.appcore.platform

import java.time.Duration
import java.time.ZonedDateTime

object DailyReminderTiming {
    val LATEST_DELIVERY: Duration = Duration.ofHours(3)
    val EARLIEST_DELIVERY: Duration = Duration.ofMinutes(15)

    fun nextOccurrence(
        after: ZonedDateTime,
        hour: Int,
        minute: Int,
    ): ZonedDateTime {
        val today = after.toLocalDate().atTime(hour, minute).atZone(after.zone)
        // A slot exactly equal to after counts as past and rolls to tomorrow.
        if (today.isAfter(after)) return today
        return after.toLocalDate().plusDays(1).atTime(hour, minute).atZone(after.zone)
    }

    fun isDeliverable(
        now: ZonedDateTime,
        hour: Int,
        minute: Int,
    ): Boolean {
        val next = nextOccurrence(now, hour, minute)
        if (Duration.between(now, next) <= EARLIEST_DELIVERY) return true
        // Example: slot 09:00, now 11:30; next is tomorrow 09:00, one day earlier is 2.5 hours
        // ago, so this returns true.
        return Duration.between(next.minusDays(1), now) <= LATEST_DELIVERY
    }

    fun followingOccurrence(
        now: ZonedDateTime,
        hour: Int,
        minute: Int,
    ): ZonedDateTime = nextOccurrence(now.plus(EARLIEST_DELIVERY), hour, minute)
}
