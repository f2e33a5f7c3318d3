package ai.ralvolia.appcore

// Secure string storage, keyed by name.
interface SecretStoring {
    fun remove(forKey: String)
    fun set(value: String, forKey: String)
    /**
     * The result is nullable, so callers must handle a key with nothing stored.
     */
    fun string(forKey: String): String?
}
