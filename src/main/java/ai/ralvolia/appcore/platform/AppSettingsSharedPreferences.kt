/*
 * Adapts a private SharedPreferences file to the AppSettingsPreferences interface, so
 * AppSettingsStore can read and write string settings by key.
 */
package ai.ralvolia.appcore.platform

import ai.ralvolia.appcore.AppSettingsPreferences
import ai.ralvolia.appcore.AppSettingsStore

import android.content.Context
import android.content.SharedPreferences

import androidx.core.content.edit

/** SharedPreferences-backed storage for app settings. */
class AppSettingsSharedPreferences(
    private val preferences: SharedPreferences,
) : AppSettingsPreferences {
    /**
     * Returns null when the key was never set.
     */
    override fun string(key: String): String? = preferences.getString(key, null)

    override fun setString(key: String, value: String) {
        preferences.edit { putString(key, value) }
    }

    companion object {
        const val FILE_NAME: String = "ralvolia.app_settings"

        fun create(context: Context): AppSettingsSharedPreferences = AppSettingsSharedPreferences(
            context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE),
        )

        /**
         * Each call wraps a new adapter, though the platform returns the same preferences instance
         * for the same file name.
         */
        fun store(context: Context): AppSettingsStore = AppSettingsStore(create(context))
    }
}
