/*
 * Date helpers for the Sunday-based statistics week, plus a zero-padded year-month-day key
 * formatted with root-locale digits.
 */
package ai.ralvolia.feature.statistics

import java.time.DayOfWeek
import java.time.LocalDate
import java.time.temporal.TemporalAdjusters
import java.util.Locale

// The seven days of the Sunday-based week that contains today.
fun weekDays(today: LocalDate): List<LocalDate> {
    val sunday = today.with(TemporalAdjusters.previousOrSame(DayOfWeek.SUNDAY))
    return (0L until 7L).map { sunday.plusDays(it) }
}

/**
 * Drops days after today, so a Wednesday yields Sunday through Wednesday.
 */
fun requestedDays(today: LocalDate): List<LocalDate> = weekDays(today).filterNot(today::isBefore)

fun focusDayKey(day: LocalDate): String = "%04d-%02d-%02d".format(Locale.ROOT, day.year, day.monthValue, day.dayOfMonth)
