/*
 * Keeps one signed-in user's ideas in a local database and mirrors them into observable state
 * flows, and synchronizes them with a remote ideas service. Local edits, appends and deletes are
 * written first as dirty rows or tombstones under storeLock. A push then lists the remote ideas,
 * merges in the local snapshot, sends the merged list as a sync request and stores the confirmed
 * result. A pull only fetches and reconciles rows that carry no pending change. activate must run
 * before mutations do anything, and every network result is dropped if the active user changed
 * while it was in flight.
 */
package ai.ralvolia.appcore

import ai.ralvolia.database.IdeaDao
import ai.ralvolia.database.IdeaRecord
import ai.ralvolia.network.ApiClient
import ai.ralvolia.network.endpoints.IdeaApi
import ai.ralvolia.network.models.IdeaItem
import ai.ralvolia.network.models.IdeasListResponse
import ai.ralvolia.network.models.IdeasSyncResponse
import ai.ralvolia.network.models.VoiceIdea
import java.time.Clock
import java.time.Instant
import java.time.temporal.ChronoUnit
import java.util.concurrent.CancellationException
import kotlin.time.Duration.Companion.milliseconds
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/** Account-aware ideas cache and synchronization engine. */
public class IdeaStore(
    private val api: ApiClient,
    internal val dao: IdeaDao,
    private val clock: Clock = Clock.systemUTC(),
    private val errorText: ErrorText = ErrorText.Message,
) {
    /**
     * Failed means nothing was persisted (no active user, blank content, or a DAO error). Pending
     * means the row was saved but not pushed, either because synchronize was false or because the
     * push failed. Synced means the push reported success, which includes the case where no dirty
     * rows remained.
     */
    public enum class MutationResult { Synced, Pending, Failed }

    private val _ideas = MutableStateFlow<List<IdeaItem>>(emptyList())
    public val ideas: StateFlow<List<IdeaItem>> = _ideas.asStateFlow()

    private val _isLoading = MutableStateFlow(false)
    public val isLoading: StateFlow<Boolean> = _isLoading.asStateFlow()

    private val _activeUserId = MutableStateFlow<String?>(null)
    public val activeUserId: StateFlow<String?> = _activeUserId.asStateFlow()

    private val _lastError = MutableStateFlow<String?>(null)
    public val lastError: StateFlow<String?> = _lastError.asStateFlow()

    /**
     * Guards DAO writes and the ideas flow so that snapshots and reconciliation see a consistent
     * set of rows; network calls run outside it so a slow request does not block edits.
     */
    private val storeLock = Mutex()
    /**
     * Together these coordinate pushes. A second caller waits while isPushing is set. pushAgain
     * asks the running loop to make one more pass for edits made during the current push.
     */
    private var isPushing = false
    private var pushAgain = false

    public fun clearError() {
        _lastError.value = null
    }

    public suspend fun activate(userId: String) {
        storeLock.withLock {
            if (userId.isEmpty()) {
                // An empty id is treated like signing out, but the cached rows are kept.
                deactivateLocked(null)
                return
            }

            // A failing read activates the user with an empty list rather than aborting.
            val rows = runCatching { dao.visible(userId) }.rethrowCancellation().getOrElse { emptyList() }
            _activeUserId.value = userId
            _ideas.value = sort(rows.map { it.toItem() })
            _lastError.value = null
        }
    }

    public suspend fun deactivate(removingServerDerivedCacheFor: String? = null) {
        storeLock.withLock { deactivateLocked(removingServerDerivedCacheFor) }
    }

    private suspend fun deactivateLocked(ownerId: String?) {
        if (ownerId != null) {
            // The outcome of deleteClean is not inspected; the in-memory reset below runs after
            // it.
            runCatching { dao.deleteClean(ownerId) }.rethrowCancellation()
        }
        _activeUserId.value = null
        _ideas.value = emptyList()
        _isLoading.value = false
        // Clearing pushAgain stops a running push loop from starting another pass for the user who
        // just left.
        pushAgain = false
        _lastError.value = null
    }

    public suspend fun deleteAllLocalData(ownerId: String) {
        storeLock.withLock {
            runCatching { dao.deleteAll(ownerId) }.rethrowCancellation()
            // Only resets visible state when the wiped owner is the one currently shown.
            if (_activeUserId.value == ownerId) {
                deactivateLocked(null)
            }
        }
    }

    public suspend fun refresh() {
        if (_activeUserId.value == null) return
        pullRemote()
    }

    public suspend fun appendVoiceIdeas(candidates: List<VoiceIdea>): MutationResult {
        val persisted =
            storeLock.withLock {
                val ownerId = _activeUserId.value ?: return@withLock false
                val now = now()
                val newItems =
                    candidates.mapNotNull { idea ->
                        val title = idea.title.trim()
                        val body = idea.content.trim()
                        if (title.isEmpty() && body.isEmpty()) {
                            null
                        } else {
                            IdeaItem.newLocal(
                                title = if (title.isEmpty()) body.firstLine() else title,
                                content = if (body.isEmpty()) title else body,
                                date = now,
                            )
                        }
                    }
                if (newItems.isEmpty()) {
                    false
                } else {
                    try {
                        newItems.forEach { item ->
                            dao.upsert(record(item, ownerId, dirty = true))
                        }
                    } catch (e: CancellationException) {
                        throw e
                    } catch (e: Exception) {
                        _lastError.value = errorText.of(e)
                        return@withLock false
                    }
                    // New items are placed before existing ones, so the stable sort keeps them
                    // first among ideas with the same date.
                    _ideas.value = sort(newItems + _ideas.value)
                    true
                }
            }

        if (!persisted) return MutationResult.Failed
        // The push runs after the lock is released, because pushIfDirty takes storeLock itself.
        return if (pushIfDirty()) MutationResult.Synced else MutationResult.Pending
    }

    public suspend fun update(
        idea: IdeaItem,
        synchronize: Boolean = true,
    ): MutationResult {
        val persisted =
            storeLock.withLock {
                val ownerId = _activeUserId.value ?: return@withLock false
                val title = idea.title.trim()
                val content = idea.content.trim()
                // Same normalization as appendVoiceIdeas. An idea left blank after trimming is
                // rejected instead of saved.
                if (title.isEmpty() && content.isEmpty()) return@withLock false
                val trimmed =
                    idea.copy(
                        title = title.ifEmpty { content.firstLine() },
                        content = content.ifEmpty { title },
                    )
                try {
                    dao.upsert(record(trimmed, ownerId, dirty = true))
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    _lastError.value = errorText.of(e)
                    return@withLock false
                }
                val current = _ideas.value
                val index = current.indexOfFirst { it.id == trimmed.id }
                // The flow is only patched when the idea is already listed; an unlisted id is
                // still written to the database.
                if (index >= 0) {
                    val updated = current.toMutableList()
                    updated[index] = trimmed
                    _ideas.value = updated
                }
                true
            }
        if (!persisted) return MutationResult.Failed
        if (!synchronize) return MutationResult.Pending
        return if (pushIfDirty()) MutationResult.Synced else MutationResult.Pending
    }

    public suspend fun delete(
        idea: IdeaItem,
        synchronize: Boolean = true,
    ): MutationResult {
        val persisted =
            storeLock.withLock {
                val ownerId = _activeUserId.value ?: return@withLock false
                // The tombstone keeps the row so that merge and the next push can remove the idea
                // remotely. It leaves the visible list immediately.
                val tombstone = record(idea, ownerId, dirty = true).copy(deleted = true, syncState = "pending")
                try {
                    dao.upsert(tombstone)
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    _lastError.value = errorText.of(e)
                    return@withLock false
                }
                _ideas.value = _ideas.value.filter { it.id != idea.id }
                true
            }

        if (!persisted) return MutationResult.Failed
        if (!synchronize) return MutationResult.Pending
        return if (pushIfDirty()) MutationResult.Synced else MutationResult.Pending
    }

    public suspend fun syncPending(): Boolean = pushIfDirty()

    /**
     * Reads the active user's rows, because no owner is passed.
     */
    public suspend fun hasPendingChanges(): Boolean = localRows().any { it.dirty || it.deleted }

    private suspend fun pullRemote() {
        val ownerId = _activeUserId.value ?: return
        _isLoading.value = true
        try {
            val remote =
                try {
                    api.send(IdeaApi.list(), IdeasListResponse.serializer()).ideas.orEmpty()
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    if (_activeUserId.value == ownerId) _lastError.value = errorText.of(e)
                    return
                }
            storeLock.withLock {
                // Returning here leaves pullRemote entirely, and withLock still releases the
                // mutex. The finally block resets isLoading.
                if (_activeUserId.value != ownerId) return
                reconcileCleanRowsLocked(remote, ownerId)
                _ideas.value = merge(remote, localRows(ownerId))
                _lastError.value = null
            }
        } finally {
            _isLoading.value = false
        }
    }

    private suspend fun pushIfDirty(): Boolean {
        val ownerId = _activeUserId.value ?: return false
        // Having nothing pending counts as success, so callers report Synced.
        if (localRows(ownerId).none { it.dirty || it.deleted }) return true
        if (isPushing) {
            pushAgain = true
            // Polls every 20 ms until the running push ends, then retries from the top so that the
            // owner and dirty checks are redone.
            while (isPushing) delay(20.milliseconds)
            if (_activeUserId.value != ownerId) return false
            return pushIfDirty()
        }

        isPushing = true
        try {
            var success = true
            do {
                pushAgain = false
                // success stays false once any pass fails. A failure also ends the loop even if
                // another pass was requested.
                success = performPush(ownerId) && success
                if (!success) pushAgain = false
            } while (pushAgain)
            return success
        } finally {
            isPushing = false
        }
    }

    private suspend fun performPush(ownerId: String): Boolean {
        if (_activeUserId.value != ownerId) return false
        _isLoading.value = true
        try {
            val localSnapshot = storeLock.withLock { localRows(ownerId) }
            val localSnapshotById = LinkedHashMap<String, IdeaRecord>()
            // putIfAbsent keeps the first row returned for each localId.
            localSnapshot.forEach { localSnapshotById.putIfAbsent(it.localId, it) }
            val remote =
                try {
                    api.send(IdeaApi.list(), IdeasListResponse.serializer()).ideas.orEmpty()
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    if (_activeUserId.value == ownerId) _lastError.value = errorText.of(e)
                    return false
                }
            if (_activeUserId.value != ownerId) return false

            // Local dirty rows override remote copies and tombstones remove them, so the sync
            // request carries the device's view of the whole list.
            val authoritative = merge(remote, localSnapshot)
            val confirmation =
                try {
                    api.send(IdeaApi.sync(authoritative), IdeasSyncResponse.serializer()).ideas
                        ?: authoritative
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    if (_activeUserId.value == ownerId) _lastError.value = errorText.of(e)
                    return false
                }

            storeLock.withLock {
                if (_activeUserId.value != ownerId) return false
                // Compare each record with its push snapshot, not just its identifier. A concurrent edit reuses
                // the local identifier and must win over the stale confirmation.
                val currentById = LinkedHashMap<String, IdeaRecord>()
                localRows(ownerId).forEach { currentById.putIfAbsent(it.localId, it) }
                localSnapshotById.forEach { (localId, snapshot) ->
                    if (!snapshot.dirty && !snapshot.deleted) return@forEach
                    val current = currentById[localId] ?: return@forEach
                    // If the row was edited during the push, it differs from the snapshot and
                    // stays dirty for the next pass. Otherwise it is replaced by the server copy
                    // with the same id, or removed when the confirmation lacks that id. A copy
                    // under a new id arrives through reconcileCleanRowsLocked.
                    if (contentEqual(current, snapshot)) {
                        val confirmed = confirmation.firstOrNull { it.id == localId }
                        ignoringFailure {
                            if (confirmed == null) {
                                dao.delete(ownerId, localId)
                            } else {
                                dao.upsert(record(confirmed, ownerId, dirty = false, synced = true))
                            }
                        }
                    }
                }
                reconcileCleanRowsLocked(confirmation, ownerId)
                _ideas.value = merge(confirmation, localRows(ownerId))
                _lastError.value = null
            }
            return true
        } finally {
            _isLoading.value = false
        }
    }

    private suspend fun reconcileCleanRowsLocked(
        remote: List<IdeaItem>,
        ownerId: String,
    ) {
        val rows = localRows(ownerId)
        // Rows with pending edits or tombstones are protected from being overwritten by server
        // data.
        val protected = rows.asSequence().filter { it.dirty || it.deleted }.map { it.localId }.toSet()
        val remoteIds = remote.asSequence().map { it.id }.toSet()

        remote.forEach { item ->
            if (item.id.isNotEmpty() && item.id !in protected) {
                ignoringFailure { dao.upsert(record(item, ownerId, dirty = false, synced = true)) }
            }
        }

        // rows was read before the upserts above, so only clean rows that existed earlier and are
        // missing remotely get deleted.
        rows
            .asSequence()
            .filter { !it.dirty && !it.deleted && it.localId !in remoteIds }
            .forEach { row -> ignoringFailure { dao.delete(ownerId, row.localId) } }
    }

    /**
     * Maps an item to a database row. Ids with the "local-" prefix have no server id yet. deleted
     * is always false here, so delete() sets it through copy. lastSyncedAt is set only when synced
     * is true.
     */
    internal fun record(
        item: IdeaItem,
        ownerId: String,
        dirty: Boolean,
        synced: Boolean = false,
    ): IdeaRecord {
        val now = now()
        return IdeaRecord(
            localId = item.id,
            ownerId = ownerId,
            serverId = if (item.id.startsWith("local-")) null else item.id,
            title = item.title,
            content = item.content,
            date = item.date,
            dirty = dirty,
            deleted = false,
            syncState = if (synced) "synced" else "pending",
            updatedAt = now,
            lastSyncedAt = if (synced) now else null,
        )
    }

    /**
     * Produces an ISO-8601 UTC instant cut to whole seconds. Strings in this fixed format sort
     * chronologically by plain string comparison, which sort relies on.
     */
    private fun now(): String =
        Instant.now(clock)
            .truncatedTo(ChronoUnit.SECONDS)
            .toString()

    private suspend fun localRows(ownerId: String? = null): List<IdeaRecord> {
        // An explicit owner wins over the active user; with neither, the result is empty. Read
        // failures also give an empty list.
        val owner = ownerId ?: _activeUserId.value ?: return emptyList()
        return runCatching { dao.all(owner) }
            .rethrowCancellation()
            .getOrElse { emptyList() }
    }

    public companion object {
        /**
         * Remote items come first in their received order, and empty ids are skipped. A repeated
         * remote id replaces the earlier value but keeps its first position. Local tombstones
         * remove ids, dirty rows override or append, and clean local rows are ignored. Example:
         * remote [a, b] with a deleted local b and a dirty local c yields [a, c] before sorting.
         */
        internal fun merge(
            remote: List<IdeaItem>,
            local: List<IdeaRecord>,
        ): List<IdeaItem> {
            val byId = HashMap<String, IdeaItem>()
            val order = ArrayList<String>()

            remote.forEach { item ->
                if (item.id.isEmpty()) return@forEach
                if (byId.put(item.id, item) == null) order.add(item.id)
            }

            local.forEach { row ->
                val id = row.localId
                if (row.deleted) {
                    byId.remove(id)
                } else if (row.dirty) {
                    if (byId.put(id, IdeaItem(id, row.title, row.content, row.date.orEmpty())) == null) {
                        order.add(id)
                    }
                }
            }
            // Ids removed by tombstones remain in order but have no map entry, so mapNotNull drops
            // them.
            return sort(order.mapNotNull { byId[it] })
        }

        internal fun sort(items: List<IdeaItem>): List<IdeaItem> =
            items
                .withIndex()
                .sortedWith { left, right ->
                    val leftDate = left.value.date
                    val rightDate = right.value.date
                    when {
                        // Equal dates keep input order, ideas with empty dates go last, and
                        // otherwise the later timestamp string comes first.
                        leftDate == rightDate -> left.index.compareTo(right.index)
                        leftDate.isEmpty() -> 1
                        rightDate.isEmpty() -> -1
                        else -> rightDate.compareTo(leftDate)
                    }
                }
                .map { it.value }

        /**
         * Identifiers and updatedAt are not compared, and a null date equals an empty one. A row
         * re-saved with identical content therefore still counts as unchanged since the snapshot.
         */
        internal fun contentEqual(
            a: IdeaRecord,
            b: IdeaRecord,
        ): Boolean =
            a.dirty == b.dirty &&
                a.deleted == b.deleted &&
                a.title == b.title &&
                a.content == b.content &&
                a.date.orEmpty() == b.date.orEmpty()

        /**
         * A missing date becomes an empty string, which sort places last.
         */
        private fun IdeaRecord.toItem(): IdeaItem = IdeaItem(localId, title, content, date.orEmpty())

        /** First non-empty line, or the whole text if there is none, cut to 80 graphemes. */
        private fun String.firstLine(): String =
            (split("\n").firstOrNull { it.isNotEmpty() } ?: this).graphemePrefix(80)
    }
}
