/*
 * Serializable model of one schedule entry; @Required makes the defaulted id, content, timeZone
 * and done fields always encoded. Derived getters turn the optional endDate into an inclusive day
 * range by comparing same-length strings, and covers tests a day key against it.
 */
package ai.ralvolia.network.models

import java.time.ZoneId
import java.util.UUID
import kotlinx.serialization.Required
import kotlinx.serialization.Serializable

@Serializable
data class ScheduleItem(
    @Required
    val id: String = UUID.randomUUID().toString().uppercase(),
    val title: String,
    @Required
    val content: String = "",
    val date: String,
    val startMinute: Int? = null,
    val endMinute: Int? = null,
    @Required
    val timeZone: String = ZoneId.systemDefault().id,
    @Required
    val done: Boolean = false,
    val createdAt: String? = null,
    val updatedAt: String? = null,
    val source: String? = null,
    val readOnly: Boolean? = null,
    /** Inclusive end date for multi-day events; null = single-day. */
    val endDate: String? = null,
    val location: String? = null,
    val calendarId: String? = null,
    val calendarName: String? = null,
    val calendarColor: String? = null,
) {
    val isFromGoogle: Boolean get() = source == SOURCE_GOOGLE
    /**
     * A null readOnly counts as writable.
     */
    val isReadOnly: Boolean get() = readOnly == true

    /** Effective inclusive last day (falls back to [date]). Invalid ranges = single-day. */
    val lastDate: String
        get() {
            val e = endDate
            // An endDate that is equal, earlier or of a different length collapses to date, so
            // isMultiDay is false and covers matches only date.
            return if (e != null && e.length == date.length && e > date) e else date
        }

    val isMultiDay: Boolean get() = lastDate != date

    /** Does this event occupy the day identified by [key]? */
    fun covers(key: String): Boolean =
        key == date || (key.length == date.length && key > date && key <= lastDate)

    /**
     * Recomputed on every access from calendarColor.
     */
    val calendarArgb: Int? get() = parseHexColor(calendarColor)

    companion object {
        // Exact, case-sensitive match target for isFromGoogle.
        const val SOURCE_GOOGLE = "google"
        const val SOURCE_RALVOLIA = "ralvolia"
    }
}
