/*
 * Keeps one serverMayHold boolean per owner under a prefixed key in the shared calendar file; an
 * empty owner id reads as false, and writes for it are skipped.
 */
package ai.ralvolia.appcore.platform

import ai.ralvolia.appcore.DeviceCalendarSyncPreferences
import android.content.Context
import android.content.SharedPreferences
import androidx.core.content.edit

/**
 * Shares the "ralvolia.calendar" file with calendar selection, which uses a separate key prefix.
 */
class SharedPreferencesDeviceCalendarSync(
    private val preferences: SharedPreferences,
) : DeviceCalendarSyncPreferences {
    override fun serverMayHold(ownerId: String): Boolean {
        if (ownerId.isEmpty()) return false
        // An owner that was never written reads as false.
        return preferences.getBoolean(KEY_PREFIX + ownerId, false)
    }

    override fun setServerMayHold(
        held: Boolean,
        ownerId: String,
    ) {
        if (ownerId.isEmpty()) return
        preferences.edit {
            putBoolean(KEY_PREFIX + ownerId, held)
        }
    }

    companion object {
        fun create(context: Context): SharedPreferencesDeviceCalendarSync =
            SharedPreferencesDeviceCalendarSync(
                context.getSharedPreferences("ralvolia.calendar", Context.MODE_PRIVATE),
            )

        /**
         * This prefix does not start with the selection prefix, so
         * SharedPreferencesCalendarSelection.clearAll leaves these flags in place.
         */
        private const val KEY_PREFIX = "ralvolia.calendarDeviceSync.v1.serverMayHold."
    }
}
