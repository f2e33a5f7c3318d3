/*
 * Keeps each owner's selected calendar IDs in a map for the life of the instance. Any call with an
 * empty owner ID reads as empty or does nothing.
 */
package ai.ralvolia.appcore

class InMemoryCalendarSelectionPreferences : CalendarSelectionPreferences {
    private val values = mutableMapOf<String, Set<String>>()

    override fun calendarIds(ownerId: String): Set<String> =
        if (ownerId.isEmpty()) emptySet() else values[ownerId].orEmpty()

    override fun save(calendarIds: Set<String>, ownerId: String) {
        if (ownerId.isEmpty()) return
        // Empty IDs are dropped and the rest sorted, so {"b","","a"} is saved as ["a","b"]. A set
        // holding only empty IDs clears the owner instead.
        val normalized = calendarIds.filter { it.isNotEmpty() }.toSortedSet()
        if (normalized.isEmpty()) {
            clear(ownerId)
            return
        }
        values[ownerId] = normalized
    }

    override fun clear(ownerId: String) {
        if (ownerId.isNotEmpty()) values.remove(ownerId)
    }

    override fun clearAll() {
        values.clear()
    }
}
