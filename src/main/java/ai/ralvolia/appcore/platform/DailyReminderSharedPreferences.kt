/*
 * Stores daily reminder settings as strings in a private SharedPreferences file behind the
 * DailyReminderPreferenceStorage interface.
 */
package ai.ralvolia.appcore.platform

import ai.ralvolia.appcore.DailyReminderPreferenceStorage

import android.content.Context
import android.content.SharedPreferences

import androidx.core.content.edit

/** SharedPreferences-backed storage for daily reminder settings. */
class DailyReminderSharedPreferences(
    private val preferences: SharedPreferences,
) : DailyReminderPreferenceStorage {
    override fun string(key: String): String? = preferences.getString(key, null)

    override fun setString(key: String, value: String) {
        // The androidx edit helper applies asynchronously, so a read right afterwards sees the new
        // value in memory while the disk write may still be pending.
        preferences.edit { putString(key, value) }
    }

    override fun remove(key: String) {
        preferences.edit { remove(key) }
    }

    companion object {
        const val FILE_NAME: String = "ralvolia.daily-reminder"

        fun create(context: Context): DailyReminderSharedPreferences = DailyReminderSharedPreferences(
            context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE),
        )
    }
}
