package ai.ralvolia.database

/**
 * Small per-install key/value store backed by the Room `service_config` table.
 */
interface KeyValueStore {
    /** Reads the stored value for [key], or null when unset. */
    suspend fun value(key: String): String?

    /** Writes [entry], replacing any existing value for its key. */
    suspend fun put(entry: ServiceConfigEntry)

    /** Removes the entry for [key], if present. */
    suspend fun remove(key: String)

    /** Writes [value] under [key], or removes it when [value] is null. */
    suspend fun set(key: Key, value: String?) {
        // A null value deletes the row instead of storing null, so an unset key and a cleared key
        // both read back as null.
        if (value != null) put(ServiceConfigEntry(key.rawValue, value))
        else remove(key.rawValue)
    }

    suspend fun setBool(key: Key, value: Boolean) = set(key, if (value) "1" else "0")

    suspend fun string(key: Key): String? = value(key.rawValue)

    /**
     * Accepts "1" (written by setBool) or "true"; any other text, and an unset key, reads as
     * false.
     */
    suspend fun bool(key: Key): Boolean = string(key).let { it == "1" || it == "true" }

    /**
     * The typed keys of the loose preference values kept in this store.
     */
    enum class Key(val rawValue: String) {
        /** Backend URL of the remote service. */
        SERVICE_BASE_URL("clawtile_service_base_url"),

        /** The saved/restored `CurrentUser` session. */
        CURRENT_USER("clawtile_user"),

        /** The remembered e-mail address. */
        REMEMBERED_EMAIL("clawtile_remembered_email"),

        /** Which sign-in method was used last. */
        LAST_SIGN_IN_METHOD("ralvolia_last_sign_in_method"),

        /** Whether developer mode is on. */
        DEVELOPER_MODE("clawtile_developer_mode"),
    }
}
