/*
 * Declares a store of text payloads keyed by owner and kind. set stamps a new entry with the time
 * and hands it to put.
 */
package ai.ralvolia.database

import java.time.Instant
import java.time.temporal.ChronoUnit

public interface ProductivityCache {
    public suspend fun delete(ownerId: String)

    public suspend fun get(ownerId: String, kind: String): ProductivityCacheEntry?

    public suspend fun put(entry: ProductivityCacheEntry)

    public suspend fun set(
        ownerId: String,
        kind: String,
        payload: String,
    ) {
        // Stamp the entry with the current time, truncated to whole seconds
        val updatedAt = Instant.now().truncatedTo(ChronoUnit.SECONDS).toString()
        put(ProductivityCacheEntry(ownerId, kind, payload, updatedAt))
    }
}
