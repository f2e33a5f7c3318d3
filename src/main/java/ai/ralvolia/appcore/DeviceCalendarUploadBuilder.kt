/*
 * Turns device calendar occurrences into an upload covering a seven-day window that starts at
 * midnight today in the given zone. Only occurrences from selected calendars that have a non-empty
 * cleaned title and overlap the window are kept. Each kept occurrence gets a hashed id, and
 * repeated ids are dropped. The rows are ordered and capped before being wrapped with the zone id
 * and the first and last dates.
 */
package ai.ralvolia.appcore

import ai.ralvolia.network.models.DeviceCalendarUpload
import ai.ralvolia.network.models.DeviceCalendarUploadEvent
import java.security.MessageDigest
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Base64
import java.util.Locale
import kotlin.math.roundToLong

object DeviceCalendarUploadBuilder {
    const val DAYS=7; const val MAXIMUM_EVENTS=200; const val MAXIMUM_TEXT=120; private val DATE=DateTimeFormatter.ofPattern("yyyy-MM-dd", Locale.US); private val TIMESTAMP=DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssxxx", Locale.US)
    /**
     * Half-open window from midnight today to midnight DAYS later; 15:00 on the 3rd gives the 3rd
     * 00:00 up to the 10th 00:00.
     */
    fun range(now: Instant, zone: ZoneId): DeviceCalendarRange {
        val today = now.atZone(zone).toLocalDate()
        val start = today.atStartOfDay(zone).toInstant(); val end = today.plusDays(DAYS.toLong()).atStartOfDay(zone).toInstant(); return DeviceCalendarRange(start, end)
    }
    fun build(occurrences:List<DeviceCalendarOccurrence>, selected:Set<String>, now:Instant, zone: ZoneId, localZone: ZoneId):DeviceCalendarUpload{
        // The end date is inclusive, so it is six days after today, not seven.
        val (rangeStart, rangeEnd) = range(now, zone); val today = rangeStart.atZone(zone).toLocalDate(); val end = today.plusDays(DAYS.toLong()-1)
        val seen = HashSet<String>()
        val rows = occurrences.asSequence().filter { selected.contains(it.calendarId) }.mapNotNull { occurrence ->
            val title = clean(occurrence.title); if (title.isEmpty()) return@mapNotNull null; val id = id(occurrence.eventKey, occurrence.start); if (!seen.add(id)) return@mapNotNull null
            val start:Instant; val startValue:String; val endValue:String
            // Zero-length timed events are treated as lasting one second when checking overlap with the range
            if (occurrence.isAllDay) { val values = allDayRange(occurrence, localZone); start = values.first.atStartOfDay(zone).toInstant(); val finish = values.second.atStartOfDay(zone).toInstant(); if (start >= rangeEnd || finish <= rangeStart) return@mapNotNull null; startValue = values.first.format(DATE); endValue = values.second.format(DATE) } else { val visibleEnd = maxOf(occurrence.end, occurrence.start); if (occurrence.start >= rangeEnd) return@mapNotNull null; if (maxOf(visibleEnd, occurrence.start.plusSeconds(1)) <= rangeStart) return@mapNotNull null; startValue = timestamp(occurrence.start, zone); endValue = timestamp(visibleEnd, zone); start = occurrence.start }
            start to DeviceCalendarUploadEvent(id, title, startValue, endValue, occurrence.isAllDay, clean(occurrence.location ?: ""), clean(occurrence.calendarLabel))
        }.sortedWith(compareBy({it.first}, {it.second.title}, {it.second.id})).take(MAXIMUM_EVENTS).map { it.second }.toList()
        return DeviceCalendarUpload(zone.id, today.format(DATE), end.format(DATE), rows)
    }
    /**
     * The start is rounded to the nearest second, so 1499 ms hashes as 1 and 1500 ms as 2. The
     * URL-safe Base64 digest is cut to 32 characters.
     */
    fun id(eventKey: String, start: Instant): String = MessageDigest.getInstance("SHA-256").digest("$eventKey|${(start.toEpochMilli()/1000.0).roundToLong()}".toByteArray(Charsets.UTF_8)).let { Base64.getUrlEncoder().withoutPadding().encodeToString(it).take(32) }
    /**
     * Cutting by code points keeps surrogate pairs whole; trimming again drops a space left at the
     * cut.
     */
    fun clean(text:String):String = buildString { text.codePoints().forEach { if (it < 0x20 || it == 0x7F) append(' ') else appendCodePoint(it) } }.trim().let { if (it.codePointCount(0, it.length) <= MAXIMUM_TEXT) it else it.substring(0, it.offsetByCodePoints(0, MAXIMUM_TEXT)).trim() }
    /**
     * An end at exactly midnight is exclusive, and an end later in the day moves to the next date.
     * An end on or before the start gives one day, so 5th 00:00 to 5th 00:00 becomes the 5th to
     * the 6th.
     */
    private fun allDayRange(occurrence: DeviceCalendarOccurrence, localZone: ZoneId): Pair<LocalDate, LocalDate> { val start = occurrence.start.atZone(localZone).toLocalDate(); val raw = occurrence.end.atZone(localZone).toLocalDate(); val finish = if (occurrence.end > raw.atStartOfDay(localZone).toInstant()) raw.plusDays(1) else raw; return start to if (finish <= start) start.plusDays(1) else finish }
    private fun timestamp(instant: Instant, zone: ZoneId): String = TIMESTAMP.format(instant.atZone(zone))
}
