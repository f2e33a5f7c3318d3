/*
 * Declares per-owner storage of selected calendar id sets: nullable reads, saves, and clearing for
 * one owner or all.
 */
package ai.ralvolia.appcore

/**
 * Persistence abstraction for the per-user calendar-selection preference.
 */
interface CalendarSelectionPreferences {
    fun calendarIds(ownerId: String): Set<String>?
    fun save(calendarIds: Set<String>, ownerId: String)
    fun clear(ownerId: String)
    fun clearAll()

    companion object {
        const val KEY_PREFIX = "ralvolia.calendarSelection.v1."
    }
}
