/*
 * Adapts FocusPreferences to one private SharedPreferences file, passing caller keys through
 * unchanged and applying each write as its own asynchronous edit.
 */
package ai.ralvolia.appcore.platform

import ai.ralvolia.appcore.FocusPreferences
import android.content.Context
import android.content.SharedPreferences
import androidx.core.content.edit

/**
 * SharedPreferences-backed [FocusPreferences] stored in one private file.
 */
class SharedPreferencesFocusPreferences(
    private val preferences: SharedPreferences,
) : FocusPreferences {
    /**
     * A missing key reads as false, so an unset key cannot be told apart from one stored as false.
     */
    override fun bool(key: String): Boolean = preferences.getBoolean(key, false)

    override fun setBool(
        key: String,
        value: Boolean,
    ) {
        preferences.edit { putBoolean(key, value) }
    }

    override fun string(key: String): String? = preferences.getString(key, null)

    override fun int(key: String): Int? =
        if (preferences.contains(key)) preferences.getInt(key, 0) else null

    override fun setInt(
        key: String,
        value: Int,
    ) {
        preferences.edit { putInt(key, value) }
    }

    override fun remove(key: String) {
        preferences.edit { remove(key) }
    }

    companion object {
        const val FILE_NAME = "ralvolia.focus"

        fun create(context: Context): SharedPreferencesFocusPreferences =
            SharedPreferencesFocusPreferences(
                context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE),
            )
    }
}
