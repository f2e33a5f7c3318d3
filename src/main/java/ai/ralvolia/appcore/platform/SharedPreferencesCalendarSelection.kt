/*
 * Stores each owner's selected calendar ids as a string set under a prefixed key in the
 * "ralvolia.calendar" file. Per-owner calls ignore an empty owner id, blank calendar ids are
 * dropped on read and write, and saving an empty selection removes the key instead of storing an
 * empty set.
 */
package ai.ralvolia.appcore.platform

import ai.ralvolia.appcore.CalendarSelectionPreferences
import android.content.Context
import android.content.SharedPreferences
import androidx.core.content.edit

/** SharedPreferences-backed calendar selection, one stored set per owner. */
class SharedPreferencesCalendarSelection(
    private val preferences: SharedPreferences,
) : CalendarSelectionPreferences {
    override fun calendarIds(ownerId: String): Set<String> {
        if (ownerId.isEmpty()) return emptySet()
        val stored =
            try {
                preferences.getStringSet(key(ownerId), null)
            } catch (_: ClassCastException) {
                null
            }
        return stored.orEmpty().filter { it.isNotEmpty() }.toSet()
    }

    override fun save(
        calendarIds: Set<String>,
        ownerId: String,
    ) {
        if (ownerId.isEmpty()) return
        val filtered = calendarIds.filter { it.isNotEmpty() }.toSortedSet()
        // Deleting the entry means later reads take the missing-key path and return an empty set.
        if (filtered.isEmpty()) {
            clear(ownerId)
            return
        }
        preferences.edit {
            putStringSet(key(ownerId), filtered)
        }
    }

    override fun clear(ownerId: String) {
        if (ownerId.isEmpty()) return
        preferences.edit {
            remove(key(ownerId))
        }
    }

    /** Wipes every owner's selection. */
    override fun clearAll() {
        // Matching by prefix leaves the sync flags in the same file untouched, because their
        // prefix differs from this one.
        val keys = preferences.all.keys.filter { it.startsWith(KEY_PREFIX) }
        if (keys.isEmpty()) return
        preferences.edit().apply { keys.forEach { remove(it) } }.apply()
    }

    private fun key(ownerId: String) = KEY_PREFIX + ownerId

    companion object {
        fun create(context: Context): SharedPreferencesCalendarSelection =
            SharedPreferencesCalendarSelection(
                context.getSharedPreferences("ralvolia.calendar", Context.MODE_PRIVATE),
            )

        private const val KEY_PREFIX = "ralvolia.calendarSelection.v1."
    }
}
