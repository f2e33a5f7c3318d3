package ai.ralvolia.database

interface RecordingCacheStore {
    suspend fun all(ownerId: String): List<RecordingCacheItem>
    suspend fun upsert(item: RecordingCacheItem)
    suspend fun insertAll(items: List<RecordingCacheItem>)
    suspend fun deleteAll(ownerId: String)
    /** Deletes the owner's rows, then inserts [items] stamped with [ownerId]. */
    suspend fun replaceAll(items: List<RecordingCacheItem>, ownerId: String) {
        // Deleting first drops the owner's rows that are absent from items; the copy replaces each
        // item's ownerId.
        deleteAll(ownerId)
        insertAll(items.map { it.copy(ownerId = ownerId) })
    }
}
