package ai.ralvolia.feature.statistics

import java.time.Instant
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import java.util.Locale

// Returns the raw text unchanged when it is neither an Instant nor an offset date-time.
fun formatStatisticsUpdatedAt(
    raw: String,
    locale: Locale,
    zone: ZoneId,
): String {
    // Parse failures are caught rather than thrown. An Instant is tried first, then an offset
    // date-time.
    val instant = runCatching { Instant.parse(raw) }.getOrNull()
        ?: runCatching { OffsetDateTime.parse(raw).toInstant() }.getOrNull()
        ?: return raw
    // Medium date with short time, shown in the caller's zone and locale.
    return DateTimeFormatter
        .ofLocalizedDateTime(FormatStyle.MEDIUM, FormatStyle.SHORT)
        .withLocale(locale)
        .format(instant.atZone(zone))
}
