@file:JvmName("ScheduleDayKt")

package ai.ralvolia.feature.schedule

import ai.ralvolia.network.models.ScheduleItem
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import java.time.LocalDate
import java.time.ZoneId

/**
 * The key this screen addresses a day by: the ISO-8601 date string, the same shape as
 * `ScheduleItem.date`.
 */
fun LocalDate.dayKey(): String = toString()

/** The Sunday that starts the week containing [date]. */
fun weekStart(date: LocalDate): LocalDate = date.minusDays(date.dayOfWeek.value.mod(7).toLong())

fun weekDays(week: LocalDate): List<LocalDate> {
    // Sunday is 7 in java.time, so mod 7 maps it to 0 and the week runs Sunday to Saturday; a
    // Wednesday (3) steps back three days.
    val start = weekStart(week)
    return (0..6).map { start.plusDays(it.toLong()) }
}

/** The start minute of this item if it starts on [day], otherwise null. */
fun ScheduleItem.startMinuteOn(day: LocalDate): Int? =
    if (date == day.dayKey()) startMinute else null

/** The items covering [day], in their original order. */
fun List<ScheduleItem>.on(day: LocalDate): List<ScheduleItem> = filter { it.covers(day.dayKey()) }

/** The formatters for the device locale and [zone], remembered until either changes. */
@Composable
fun rememberScheduleFormat(zone: ZoneId): ScheduleFormat {
    val context = LocalContext.current
    val locale = LocalConfiguration.current.locales[0]
    // Context is not a key: only a change of locale or zone rebuilds the formatter.
    return remember(locale, zone) { ScheduleFormat.of(context, locale, zone) }
}
