package ai.ralvolia.feature.talk

import ai.ralvolia.designsystem.RalvoliaIcons
import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import java.time.Instant
import java.time.LocalDate
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.DateTimeParseException
import java.time.format.FormatStyle
import java.util.Locale

/**
 * Pure formatting helpers for the Ask screen and its history UI: the label for an entry's kind,
 * the matching glyph, a localized render of a `date`, and a localized "asked" timestamp.
 */
internal object AskFormat {

    /** The localized label for an answer's `kind`; anything unknown falls back to the to-do label. */
    @StringRes
    fun kind(type: String): Int = when (type) {
        "schedule" -> R.string.talk_kind_schedule
        "idea" -> R.string.talk_kind_spark
        "recording" -> R.string.talk_ask_kind_recording
        else -> R.string.talk_kind_todo
    }

    /** The glyph for an answer's `kind`; anything unknown falls back to the check glyph. */
    @DrawableRes
    fun icon(type: String): Int = when (type) {
        "schedule" -> RalvoliaIcons.actionClock
        "idea" -> RalvoliaIcons.categoryIdea
        "recording" -> RalvoliaIcons.actionWaveform
        else -> RalvoliaIcons.actionCheck
    }

    /**
     * Render a `YYYY-MM-DD` `date` as a localized medium date. An unparseable value renders as-is.
     */
    fun day(text: String, locale: Locale): String {
        val date = try {
            // ISO_LOCAL_DATE takes only the bare date, so text carrying a time or offset fails
            // here.
            LocalDate.parse(text, DateTimeFormatter.ISO_LOCAL_DATE)
        } catch (_: DateTimeParseException) {
            // Unlike asked, failure echoes the input rather than returning "".
            return text
        }
        return DateTimeFormatter.ofLocalizedDate(FormatStyle.MEDIUM).withLocale(locale).format(date)
    }

    /**
     * Render an ISO `askedAt` timestamp as a localized "asked" label — a localized medium date plus a
     * short time, shown in [zone]. Returns "" for an unparseable value.
     */
    fun asked(text: String, locale: Locale, zone: ZoneId = ZoneId.systemDefault()): String {
        val instant = try {
            // The offset form is tried first. A string it rejects gets a second chance as an
            // Instant, and only when both fail does the label come back empty.
            OffsetDateTime.parse(text).toInstant()
        } catch (_: DateTimeParseException) {
            try {
                Instant.parse(text)
            } catch (_: DateTimeParseException) {
                return ""
            }
        }
        // The instant is moved into zone before formatting, so the shown time is zone's wall
        // clock, not the text's own offset: 23:30 at +00:00 shows as 01:30 the next day in a
        // +02:00 zone.
        return DateTimeFormatter.ofLocalizedDateTime(FormatStyle.MEDIUM, FormatStyle.SHORT)
            .withLocale(locale)
            .format(instant.atZone(zone))
    }
}
