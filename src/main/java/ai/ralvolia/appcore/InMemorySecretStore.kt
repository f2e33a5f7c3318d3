/*
 * Stores secret strings by key in a mutable copy of the initial map. Each access synchronizes on
 * the instance.
 */
package ai.ralvolia.appcore

/** An in-memory [SecretStoring]. */
class InMemorySecretStore(initial: Map<String, String> = emptyMap()) : SecretStoring {
    private val storage = initial.toMutableMap()

    @Synchronized
    override fun string(forKey: String): String? = storage[forKey]

    @Synchronized
    override fun set(value: String, forKey: String) {
        storage[forKey] = value
    }

    @Synchronized
    override fun remove(forKey: String) {
        storage.remove(forKey)
    }
}
