package ai.ralvolia.appcore

/**
 * Synchronous persistence for local reminder preferences.
 */
interface DailyReminderPreferenceStorage {
    /**
     * Null means nothing is stored under key.
     */
    fun string(key: String): String?
    fun setString(key: String, value: String)
    fun remove(key: String)
}
