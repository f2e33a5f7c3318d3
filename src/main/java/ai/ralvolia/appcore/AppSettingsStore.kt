package ai.ralvolia.appcore

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * App language + appearance preference, persisted under stable keys and exposed as state flows.
 */
class AppSettingsStore(private val preferences: AppSettingsPreferences) {

    /**
     * Read once at construction. Writes to the same key that bypass this store do not reach the
     * flow.
     */
    private val _language = MutableStateFlow(AppLanguage.fromRawValue(preferences.string(AppLanguage.STORAGE_KEY)))
    val language: StateFlow<AppLanguage> = _language.asStateFlow()

    private val _appearance = MutableStateFlow(AppAppearance.fromRawValue(preferences.string(AppAppearance.STORAGE_KEY)))
    val appearance: StateFlow<AppAppearance> = _appearance.asStateFlow()

    /** Persists a language and publishes it immediately. */
    fun setLanguage(language: AppLanguage) {
        // The value is persisted before it is published, so a collector reacting to the new value
        // finds it already stored.
        preferences.setString(AppLanguage.STORAGE_KEY, language.rawValue)
        _language.value = language
    }

    /** Persists an appearance and publishes it immediately. */
    fun setAppearance(appearance: AppAppearance) {
        preferences.setString(AppAppearance.STORAGE_KEY, appearance.rawValue)
        _appearance.value = appearance
    }
}
