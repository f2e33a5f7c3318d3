package ai.ralvolia.network

import java.time.Instant
import java.time.OffsetDateTime
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit

internal object DiagnosticTime {
    /**
     * Truncated to whole seconds, so the output has no fractional part.
     */
    fun now(): String =
        DateTimeFormatter.ISO_INSTANT.format(Instant.now().truncatedTo(ChronoUnit.SECONDS))

    /**
     * Accepts only `yyyy-MM-ddTHH:mm:ss` followed by `Z` or a numeric offset
     * (with or without a colon) that also parses as a valid date-time.
     */
    fun isInternetDateTime(value: String): Boolean {
        val strictPattern = Regex(
            "^\\d{4}-\\d{2}-\\d{2}T\\d{2}:\\d{2}:\\d{2}(Z|[+-]\\d{2}:?\\d{2})$",
        )
        // The regex rejects fractional seconds and a lowercase z before parsing. Parsing then
        // rejects impossible values such as month 13.
        if (!strictPattern.matches(value)) return false
        // OffsetDateTime.parse needs a colon in the offset, so +0530 is rewritten as +05:30.
        val normalized = value.replace(Regex("([+-]\\d{2})(\\d{2})$"), "$1:$2")
        return runCatching { OffsetDateTime.parse(normalized) }.isSuccess
    }
}
