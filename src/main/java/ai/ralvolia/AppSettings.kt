/*
 * Applies the chosen language and light/dark appearance through AppCompatDelegate, which holds the
 * app-wide locale and night-mode settings.
 */
package ai.ralvolia

import ai.ralvolia.appcore.AppAppearance
import ai.ralvolia.appcore.AppLanguage
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.os.LocaleListCompat

object AppSettings {
    fun applyLanguage(language: AppLanguage) {
        val desired = language.languageTag
            ?.let(LocaleListCompat::forLanguageTags)
            ?: LocaleListCompat.getEmptyLocaleList()
        // A null languageTag becomes the empty locale list, meaning follow the system; locales are
        // set only on a real change, since setting them can recreate activities.
        if (AppCompatDelegate.getApplicationLocales() != desired) {
            AppCompatDelegate.setApplicationLocales(desired)
        }
    }

    fun applyAppearance(appearance: AppAppearance) {
        val mode = when (appearance.isDark) {
            null -> AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM
            true -> AppCompatDelegate.MODE_NIGHT_YES
            false -> AppCompatDelegate.MODE_NIGHT_NO
        }
        AppCompatDelegate.setDefaultNightMode(mode)
    }
}
