/*
 * Declares suspending row operations for outbox items, each scoped by an owner id and, where one
 * is given, a local id. State is written as a raw string, and the typed wrappers pass an enum's
 * rawValue down to the raw methods. Callers supply the now timestamp string; the store does not
 * produce it.
 */
package ai.ralvolia.database

/** Row access for [RecordingOutboxItem]. */
interface RecordingOutboxStore {
    suspend fun upsert(item: RecordingOutboxItem)

    suspend fun enqueue(item: RecordingOutboxItem)

    suspend fun pending(ownerId: String): List<RecordingOutboxItem>

    suspend fun all(ownerId: String): List<RecordingOutboxItem>

    suspend fun uploaded(ownerId: String): List<RecordingOutboxItem>

    /**
     * Accepts any string as given, so a value that is not a RecordingUploadState rawValue later
     * reads back as a null uploadState.
     */
    suspend fun updateStateRaw(ownerId: String, localId: String, state: String, error: String?, now: String)

    // Type-safe convenience over [updateStateRaw].
    suspend fun updateState(
        ownerId: String,
        localId: String,
        state: RecordingUploadState,
        error: String?,
        now: String,
    ) = updateStateRaw(ownerId, localId, state.rawValue, error, now)

    suspend fun setServerInfoRaw(
        ownerId: String,
        localId: String,
        serverRecordingId: String,
        fileKey: String,
        state: String,
        now: String,
    )

    // Type-safe convenience over [setServerInfoRaw].
    suspend fun setServerInfo(
        ownerId: String,
        localId: String,
        serverRecordingId: String,
        fileKey: String,
        state: RecordingUploadState,
        now: String,
    ) = setServerInfoRaw(ownerId, localId, serverRecordingId, fileKey, state.rawValue, now)

    suspend fun delete(ownerId: String, localId: String)

    suspend fun deleteAll(ownerId: String)
}
