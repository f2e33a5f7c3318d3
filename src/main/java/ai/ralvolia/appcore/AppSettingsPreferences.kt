package ai.ralvolia.appcore

/** Key/value persistence abstraction for [AppSettingsStore]. */
interface AppSettingsPreferences {
    /**
     * Returns null when nothing is stored under the key, and both setting enums then decode to
     * System.
     */
    fun string(key: String): String?
    fun setString(key: String, value: String)
}
