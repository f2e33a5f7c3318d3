/*
 * Keeps the active user's memo list in a StateFlow backed by a local DAO, with a mutex serializing
 * every DAO-plus-list edit. Each mutation first writes a dirty or tombstoned row, then updates the
 * visible list, then calls pushIfDirty outside the lock. A push fetches the server list, merges it
 * with the dirty local rows, and sends the result. It then marks confirmed rows clean unless they
 * changed while the request was in flight. Snapshots of a row and its list position let staged
 * deletes and deferred toggles be undone, or rolled back when a sync fails. Most steps recheck the
 * active user, so work finishing after a user switch is discarded; mutations need activate first.
 */
package ai.ralvolia.appcore

import ai.ralvolia.network.models.MemoItem
import java.text.BreakIterator
import java.time.Clock
import java.time.Instant
import java.time.temporal.ChronoUnit
import java.util.concurrent.CancellationException
import ai.ralvolia.database.MemoDao
import ai.ralvolia.database.MemoRecord
import ai.ralvolia.network.ApiClient
import ai.ralvolia.network.endpoints.MemoApi
import ai.ralvolia.network.models.MemosListResponse
import ai.ralvolia.network.models.MemosSyncResponse
import ai.ralvolia.network.models.TodoPriority
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlin.time.Duration.Companion.milliseconds

/**
 * Copies every field and replaces only done; toggleDone uses it to flip completion.
 */
internal fun MemoItem.withDone(done: Boolean): MemoItem = MemoItem(
    id = id,
    title = title,
    content = content,
    date = date,
    done = done,
    priority = priority,
)

/**
 * Drops the fraction of the second, so the ISO-8601 text ends in whole seconds followed by Z.
 */
internal fun isoNow(clock: Clock): String =
    Instant.now(clock).truncatedTo(ChronoUnit.SECONDS).toString()

// Count Unicode grapheme clusters so VS16 emoji, ZWJ sequences, and combining
// marks remain user-perceived characters.
internal fun String.graphemePrefix(maxCharacters: Int): String {
    val boundary = BreakIterator.getCharacterInstance()
    boundary.setText(this)
    var end = 0
    // Each next() moves one cluster boundary. For "abc" with maxCharacters 2, end becomes 1, then
    // 2, and "ab" is returned; with maxCharacters 0 the result is empty.
    repeat(maxCharacters) {
        end = boundary.next()
        // Fewer clusters than requested: for "a" with maxCharacters 2 the second next() is DONE,
        // so the whole string is returned.
        if (end == BreakIterator.DONE) return this
    }
    return substring(0, end)
}

/**
 * Keeps runCatching callers cancellable: a cancellation failure is thrown again, while any other
 * failure stays inside the Result.
 */
internal fun <T> Result<T>.rethrowCancellation(): Result<T> =
    onFailure { if (it is CancellationException) throw it }

// Runs the block and swallows any failure except cancellation.
internal suspend fun ignoringFailure(block: suspend () -> Unit) {
    try {
        block()
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
    }
}

/**
 * errorText turns caught exceptions into the text put in lastError; clock stamps updatedAt and
 * lastSyncedAt on records.
 */
class MemoStore(private val api: ApiClient,internal val dao: MemoDao,private val clock: Clock = Clock.systemUTC(),private val errorText: ErrorText = ErrorText.Message) {
    /**
     * Synced means the push succeeded for the same user. Pending means the change is stored
     * locally but was not pushed or the push did not succeed. Failed means nothing was applied, or
     * the change was rolled back.
     */
    enum class MutationResult { Synced, Pending, Failed }
    data class PrioritySection(val priority: TodoPriority, val items: List<MemoItem>)
    private val _memos = MutableStateFlow<List<MemoItem>>(emptyList())
    private val _isLoading = MutableStateFlow(false)
    private val _activeUserId = MutableStateFlow<String?>(null)
    private val _lastError = MutableStateFlow<String?>(null)
    private val storeLock = Mutex()
    /**
     * isPushing and pushAgain let one push loop run at a time; a caller arriving mid-push sets
     * pushAgain so the loop does one more round.
     */
    private var isPushing = false
    private var pushAgain = false
    /**
     * Maps a memo id to the row and list position captured before stageDelete, for undo, commit
     * rollback and syncPending.
     */
    private val pendingDeletionSnapshots = linkedMapOf<String, Snapshot>()
    /**
     * Holds snapshots from toggleDone calls made without synchronize; syncPending restores them
     * when its push fails.
     */
    private val pendingMutationSnapshots = linkedMapOf<String, Snapshot>()
    val memos: StateFlow<List<MemoItem>> = _memos.asStateFlow()
    val isLoading: StateFlow<Boolean> = _isLoading.asStateFlow()
    val activeUserId: StateFlow<String?> = _activeUserId.asStateFlow()
    val lastError: StateFlow<String?> = _lastError.asStateFlow()
    fun clearError() { _lastError.value = null }

    /**
     * An empty id deactivates instead. A DAO read failure other than cancellation still activates
     * the user, with an empty list.
     */
    suspend fun activate(userId: String) = storeLock.withLock {
        if (userId.isEmpty()) { deactivateLocked(null); return@withLock }
        val result = runCatching { dao.visible(userId) }
        result.rethrowCancellation()
        _activeUserId.value = userId
        _memos.value = result.getOrElse { emptyList() }.map { it.toItem() }
        resetTransientState()
    }

    /**
     * With an owner id, dao.deleteClean runs for that owner first; a non-cancellation failure
     * there is ignored.
     */
    suspend fun deactivate(removingServerDerivedCacheFor: String? = null) = storeLock.withLock {
        deactivateLocked(removingServerDerivedCacheFor)
    }

    private suspend fun deactivateLocked(ownerId: String?) {
        if (ownerId != null) runCatching { dao.deleteClean(ownerId) }.rethrowCancellation()
        _activeUserId.value = null
        _memos.value = emptyList()
        resetTransientState()
    }

    /**
     * Clearing both snapshot maps means staged deletions and deferred toggles can no longer be
     * undone after a user change. Their rows stay in the DAO, though.
     */
    private fun resetTransientState() {
        _isLoading.value = false
        pushAgain = false
        pendingDeletionSnapshots.clear()
        pendingMutationSnapshots.clear()
        _lastError.value = null
    }

    /**
     * Local rows are removed for any owner, but the in-memory state is reset only when that owner
     * is the active one.
     */
    suspend fun deleteAllLocalData(ownerId: String) = storeLock.withLock {
        runCatching { dao.deleteAll(ownerId) }.rethrowCancellation()
        if (_activeUserId.value == ownerId) deactivateLocked(null)
    }
    suspend fun refresh() { if (_activeUserId.value == null) return; pullRemote() }

    /**
     * An empty title becomes the first non-empty line of content, capped at 80 grapheme clusters.
     * The push runs after the lock is released, because Mutex is not reentrant and pushIfDirty
     * locks itself.
     */
    suspend fun add(title: String, content: String, date: String = "", priority: Int = 0) {
        storeLock.withLock {
            val owner = _activeUserId.value ?: return
            val name = title.ifEmpty { firstLine(content) }
            val memo = MemoItem.newLocal(name, content, date, priority = priority)
            // On a write failure the error is recorded and the list is left unchanged, but
            // pushIfDirty still runs after the lock.
            try { dao.upsert(record(memo, owner, dirty = true)) } catch (e: CancellationException) { throw e } catch (e: Exception) { _lastError.value = errorText.of(e); return }
            _memos.value = listOf(memo) + _memos.value
        }
        pushIfDirty()
    }
    suspend fun appendVoiceTodos(todos: List<MemoItem>): MutationResult {
        val ownerId = storeLock.withLock {
            val owner = _activeUserId.value ?: return@withLock null
            if (todos.isEmpty()) return@withLock null
            try { dao.upsertAll(todos.map { record(it, owner, dirty = true) }) } catch (e: CancellationException) { throw e } catch (e: Exception) { _lastError.value = errorText.of(e); return@withLock null }
            // Reversal keeps newest-first order: appending [A, B] to [X] shows [B, A, X].
            _memos.value = todos.reversed() + _memos.value
            owner
        } ?: return MutationResult.Failed
        return if (pushIfDirty()) MutationResult.Synced else MutationResult.Pending
    }
    /**
     * The visible entry is replaced only if a memo with the same id is already listed; otherwise
     * just the row is written.
     */
    suspend fun update(memo: MemoItem): MutationResult {
        val ownerId = storeLock.withLock {
            val owner = _activeUserId.value ?: return@withLock null
            try { dao.upsert(record(memo, owner, dirty = true)) } catch (e: CancellationException) { throw e } catch (e: Exception) { _lastError.value = errorText.of(e); return@withLock null }
            replaceVisible(memo)
            owner
        } ?: return MutationResult.Failed
        return if (pushIfDirty()) MutationResult.Synced else MutationResult.Pending
    }

    /**
     * The snapshot is taken before the write so it holds the prior row. With synchronize false,
     * only the first snapshot per memo is kept, so repeated deferred toggles roll back to the
     * oldest state.
     */
    suspend fun toggleDone(memo: MemoItem, synchronize: Boolean = true): MutationResult {
        var ownerId = ""
        var rollback: Snapshot? = null
        val changedLocally = storeLock.withLock {
            val owner = _activeUserId.value ?: return@withLock false
            ownerId = owner
            val snapshot = snapshotLocked(memo)
            rollback = snapshot
            val changed = memo.withDone(!memo.done)
            try { dao.upsert(record(changed, owner, dirty = true)) } catch (e: CancellationException) { throw e } catch (e: Exception) { _lastError.value = errorText.of(e); return@withLock false }
            replaceVisible(changed)
            if (!synchronize && !pendingMutationSnapshots.containsKey(memo.id)) pendingMutationSnapshots[memo.id] = snapshot
            true
        }
        if (!changedLocally) return MutationResult.Failed
        if (!synchronize) return MutationResult.Pending
        if (pushIfDirty()) {
            // A push that succeeded after a user switch reports Failed and leaves the new
            // session's snapshot map alone.
            if (_activeUserId.value != ownerId) return MutationResult.Failed
            // Drops any earlier deferred snapshot, since the server now has this state.
            pendingMutationSnapshots.remove(memo.id)
            return MutationResult.Synced
        }
        storeLock.withLock {
            // A failed immediate mutation is undone only while its session remains active.
            if (_activeUserId.value == ownerId) restoreLocked(rollback!!)
        }
        return MutationResult.Failed
    }
    suspend fun delete(memo: MemoItem) { if (stageDelete(memo)) commitDelete(memo.id, synchronize = true) }

    /**
     * Returns false with no active user, or when the memo is already staged. The tombstone keeps
     * the stored row's fields, so merge drops the id from the next payload.
     */
    suspend fun stageDelete(memo: MemoItem): Boolean = storeLock.withLock {
        if (_activeUserId.value == null || pendingDeletionSnapshots.containsKey(memo.id)) return@withLock false
        val snapshot = snapshotLocked(memo)
        val tombstone = snapshot.record.copy(dirty = true, deleted = true, syncState = "pending", updatedAt = now())
        try { dao.upsert(tombstone) } catch (e: CancellationException) { throw e } catch (e: Exception) { _lastError.value = errorText.of(e); return@withLock false }
        // A staged deletion supersedes any pending completion snapshot of the same memo.
        pendingMutationSnapshots.remove(memo.id)
        pendingDeletionSnapshots[memo.id] = snapshot
        _memos.value = _memos.value.filterNot { it.id == memo.id }
        true
    }

    /**
     * Only staged deletions can be undone. The snapshot is removed even when restoreLocked fails,
     * which happens on a user mismatch or a DAO error.
     */
    suspend fun undoDelete(id: String): Boolean = storeLock.withLock {
        val snapshot = pendingDeletionSnapshots.remove(id) ?: return@withLock false
        restoreLocked(snapshot)
    }

    /**
     * With synchronize false the tombstone stays pending for syncPending. A failed push restores
     * the memo at its old position if the same user is still active.
     */
    suspend fun commitDelete(id: String, synchronize: Boolean): MutationResult {
        val ownerId = _activeUserId.value ?: return MutationResult.Failed
        if (!pendingDeletionSnapshots.containsKey(id)) return MutationResult.Failed
        if (!synchronize) return MutationResult.Pending
        if (pushIfDirty()) {
            if (_activeUserId.value != ownerId) return MutationResult.Failed
            pendingDeletionSnapshots.remove(id)
            return MutationResult.Synced
        }
        storeLock.withLock {
            if (_activeUserId.value == ownerId) pendingDeletionSnapshots.remove(id)?.let { restoreLocked(it) }
        }
        return MutationResult.Failed
    }
    /**
     * Tombstones persisted without a snapshot are collected before the push; they can be left when
     * resetTransientState clears the maps. On success every snapshot is dropped; on failure
     * everything uncommitted is restored.
     */
    suspend fun syncPending(): Boolean {
        val ownerId = _activeUserId.value ?: return false
        val crashFallbackSnapshots = storeLock.withLock { persistedDeletionFallbacksLocked() }
        val synced = pushIfDirty()
        return storeLock.withLock {
            if (_activeUserId.value != ownerId) return@withLock false
            if (synced) {
                pendingDeletionSnapshots.clear(); pendingMutationSnapshots.clear(); true
            } else {
                // Fail closed: every uncommitted mutation and tombstone is
                // restored, including persisted tombstones that have no snapshot.
                val rollback = buildList {
                    addAll(pendingMutationSnapshots.values)
                    addAll(pendingDeletionSnapshots.values)
                    addAll(crashFallbackSnapshots)
                }.sortedBy { it.index }
                pendingDeletionSnapshots.clear(); pendingMutationSnapshots.clear()
                rollback.forEach { restoreLocked(it) }
                false
            }
        }
    }
    /**
     * Counts rows that are dirty or tombstoned; returns false when there is no active user.
     */
    suspend fun hasPendingChanges(): Boolean = localRows().any { it.dirty || it.deleted }
    /**
     * A list failure records its error only while the same user is active, and the finally block
     * clears isLoading on every exit.
     */
    private suspend fun pullRemote() {
        val ownerId = _activeUserId.value ?: return
        _isLoading.value = true
        try {
            val remote = try { api.send(MemoApi.list(), MemosListResponse.serializer()).memos.orEmpty() } catch (e: CancellationException) { throw e } catch (e: Exception) { if (_activeUserId.value == ownerId) _lastError.value = errorText.of(e); return }
            storeLock.withLock {
                if (_activeUserId.value != ownerId) return@withLock
                reconcileCleanRowsLocked(remote, ownerId)
                // merge yields server order followed by new local dirty rows, and newestFirst
                // reverses it. Remote [A, B] plus a new dirty C gives [A, B, C] and shows [C, B,
                // A].
                _memos.value = newestFirst(merge(remote, localRows(ownerId)))
                _lastError.value = null
            }
        } finally { _isLoading.value = false }
    }

    /**
     * Dirty or tombstoned rows are protected: remote values never overwrite them, and they are not
     * deleted. Remote items with an empty id are skipped. Clean rows missing from the remote list
     * are deleted. Each row's failure is ignored so the rest still run.
     */
    private suspend fun reconcileCleanRowsLocked(remote: List<MemoItem>, ownerId: String) {
        val local = localRows(ownerId)
        val protectedIds = local.filter { it.dirty || it.deleted }.map(MemoRecord::localId).toSet()
        val remoteIds = remote.map(MemoItem::id).toSet()
        remote.forEach { item ->
            if (item.id.isNotEmpty() && item.id !in protectedIds) {
                ignoringFailure { dao.upsert(record(item, ownerId, dirty = false, synced = true)) }
            }
        }
        local.forEach { row ->
            if (!row.dirty && !row.deleted && row.localId !in remoteIds) {
                ignoringFailure { dao.delete(ownerId, row.localId) }
            }
        }
    }

    /**
     * Returns true with no network call when nothing is dirty. A caller arriving during a push
     * sets pushAgain, polls every 20 ms until that push ends, then re-enters and usually finds the
     * rows already clean.
     */
    private suspend fun pushIfDirty(): Boolean {
        val ownerId = _activeUserId.value ?: return false
        if (!localRows(ownerId).any { it.dirty || it.deleted }) return true
        if (isPushing) {
            pushAgain = true
            while (isPushing) delay(20.milliseconds)
            if (_activeUserId.value != ownerId) return false
            return pushIfDirty()
        }
        isPushing = true
        return try {
            // outcome is the AND of all rounds. For example, a successful first round followed by
            // a failed second yields false. A failed round clears pushAgain, which ends the loop.
            var outcome = true; pushAgain = false; var done = performPush(ownerId)
            while (true) {
                outcome = outcome && done
                if (!done) pushAgain = false
                if (!pushAgain || _activeUserId.value != ownerId) break
                pushAgain = false; done = performPush(ownerId)
            }
            outcome
        } finally { isPushing = false }
    }

    /**
     * Local rows are read under the lock, but both network calls run without it, so edits can land
     * meanwhile. confirmedLocal keeps the first row per localId.
     */
    private suspend fun performPush(ownerId: String): Boolean {
        if (_activeUserId.value != ownerId) return false
        _isLoading.value = true; try {
            val local = storeLock.withLock { localRows(ownerId) }
            val confirmedLocal = LinkedHashMap<String, MemoRecord>().apply { local.forEach { putIfAbsent(it.localId, it) } }
            val remote = try { api.send(MemoApi.list(), MemosListResponse.serializer()).memos.orEmpty() } catch (e: CancellationException) { throw e } catch (e: Exception) { if (_activeUserId.value == ownerId) _lastError.value = errorText.of(e); return false }
            if (_activeUserId.value != ownerId) return false
            val payload = merge(remote, local)
            // A response with no memos falls back to the sent payload as the confirmed list.
            val response = try { api.send(MemoApi.sync(payload), MemosSyncResponse.serializer()).memos ?: payload } catch (e: CancellationException) { throw e } catch (e: Exception) { if (_activeUserId.value == ownerId) _lastError.value = errorText.of(e); return false }
            return storeLock.withLock {
                if (_activeUserId.value != ownerId) return@withLock false
                val currentLocal = LinkedHashMap<String, MemoRecord>().apply { localRows(ownerId).forEach { putIfAbsent(it.localId, it) } }
                // A mutation issued while the network request was in flight remains dirty.
                confirmedLocal.forEach { (id, confirmed) ->
                    if (confirmed.dirty || confirmed.deleted) {
                        val current = currentLocal[id] ?: return@forEach
                        // Only rows unchanged since the read are marked clean. A confirmed
                        // tombstone absent from the response is written clean, then deleted by
                        // reconcileCleanRowsLocked, because its id is not in the response.
                        if (contentEqual(current, confirmed)) {
                            val item = response.firstOrNull { it.id == id }
                            ignoringFailure {
                                dao.upsert(item?.let { record(it, ownerId, dirty = false, synced = true) } ?: confirmed.copy(
                                    dirty = false, deleted = false, syncState = "synced", lastSyncedAt = now(),
                                ))
                            }
                        }
                    }
                }
                reconcileCleanRowsLocked(response, ownerId)
                _memos.value = newestFirst(merge(response, localRows(ownerId)))
                _lastError.value = null
                true
            }
        } finally { _isLoading.value = false }
    }
    /**
     * An id starting with "local-" gets no serverId ("local-1" maps to null, "42" to "42").
     * deleted is always false here. lastSyncedAt is set only when synced is true.
     */
    internal fun record(item: MemoItem, ownerId: String, dirty: Boolean, synced: Boolean = false): MemoRecord { val time = now(); val server = item.id.takeUnless { it.startsWith("local-") }; return MemoRecord(ownerId, item.id, server, item.title, item.content, item.date, item.done, item.priority, dirty, false, if (synced) "synced" else "pending", time, if (synced) time else null) }
    private fun now(): String = isoNow(clock)
    /**
     * Does nothing when the memo is not in the visible list.
     */
    private fun replaceVisible(memo: MemoItem) { val updated = _memos.value.toMutableList(); val index = updated.indexOfFirst { it.id == memo.id }; if (index >= 0) { updated[index] = memo; _memos.value = updated } }
    /**
     * Holds the stored row and the list position at capture time, which restoreLocked reinserts.
     */
    internal data class Snapshot(val record: MemoRecord, val index: Int)

    private suspend fun snapshotLocked(memo: MemoItem): Snapshot {
        /**
         * A memo not currently visible gets the list size, so a restore appends it.
         */
        val index = _memos.value.indexOfFirst { it.id == memo.id }.let { if (it >= 0) it else _memos.value.size }
        val ownerId = _activeUserId.value.orEmpty()
        // Reuse the stored row so its dirty flag is kept; otherwise fall back
        // to a clean, synced record of the visible memo.
        val record = localRows(ownerId).firstOrNull { it.localId == memo.id } ?: record(memo, ownerId, dirty = false, synced = true)
        return Snapshot(record, index)
    }

    /**
     * Builds snapshots for tombstones with no staged snapshot, undeleted. A row without serverId
     * stays dirty and pending, so it is pushed as new; the others become clean and synced. With 5
     * visible memos, two such rows get indices 5 and 6.
     */
    private suspend fun persistedDeletionFallbacksLocked(): List<Snapshot> {
        val promised = pendingDeletionSnapshots.keys.toSet()
        val visibleSize = _memos.value.size
        return localRows().filter { it.deleted && it.localId !in promised }.mapIndexed { index, record ->
            val currentlyDiscardable = record.serverId == null
            Snapshot(
                record.copy(
                    dirty = currentlyDiscardable,
                    deleted = false,
                    syncState = if (currentlyDiscardable) "pending" else "synced",
                ),
                visibleSize + index,
            )
        }
    }

    /**
     * Rejects another owner's snapshot. Any existing copy is removed first, so the memo is never
     * listed twice. The index is clamped, so index 7 in a 3-item list appends at 3.
     */
    private suspend fun restoreLocked(snapshot: Snapshot): Boolean {
        if (snapshot.record.ownerId != _activeUserId.value) return false
        try { dao.upsert(snapshot.record) } catch (e: CancellationException) { throw e } catch (e: Exception) { _lastError.value = errorText.of(e); return false }
        val item = snapshot.record.toItem()
        val updated = _memos.value.filterNot { it.id == item.id }.toMutableList()
        updated.add(snapshot.index.coerceAtMost(updated.size), item)
        _memos.value = updated
        return true
    }

    /**
     * Uses the given owner, else the active one. No owner, an empty owner, or a non-cancellation
     * DAO failure all yield an empty list.
     */
    private suspend fun localRows(ownerId: String? = null): List<MemoRecord> {
        val owner = ownerId ?: _activeUserId.value ?: return emptyList()
        if (owner.isEmpty()) return emptyList()
        val result = runCatching { dao.all(owner) }
        result.rethrowCancellation()
        return result.getOrElse { emptyList() }
    }
    /**
     * A null date becomes an empty string.
     */
    private fun MemoRecord.toItem(): MemoItem = MemoItem(localId, title, content, date.orEmpty(), done, priority)
    companion object {
        internal fun newestFirst(serverOrder: List<MemoItem>): List<MemoItem> = serverOrder.reversed()

        // Remote items with an empty id are skipped, and a repeated remote id keeps its first
        // position but takes its last value. A tombstone removes the id. A dirty row overrides the
        // remote value, or is appended when new. Clean local rows are ignored. Remote [A, B] with
        // B tombstoned and a new dirty C gives [A, C].
        internal fun merge(remote: List<MemoItem>, local: List<MemoRecord>): List<MemoItem> {
            val merged = HashMap<String, MemoItem>(); val order = mutableListOf<String>()
            remote.forEach { if (it.id.isNotEmpty()) { if (!merged.containsKey(it.id)) order.add(it.id); merged[it.id] = it } }
            local.forEach { record -> if (record.deleted) merged.remove(record.localId) else if (record.dirty) { if (!merged.containsKey(record.localId)) order.add(record.localId); merged[record.localId] = MemoItem(record.localId, record.title, record.content, record.date.orEmpty(), record.done, record.priority) } }
            return order.mapNotNull { merged[it] }
        }

        // Timestamps and syncState are ignored, and a null date equals an empty one, so re-saving
        // the same values still counts as unchanged.
        internal fun contentEqual(local: MemoRecord, confirmed: MemoRecord): Boolean =
            local.dirty == confirmed.dirty && local.deleted == confirmed.deleted &&
                local.title == confirmed.title && local.content == confirmed.content &&
                local.date.orEmpty() == confirmed.date.orEmpty() && local.done == confirmed.done &&
                local.priority == confirmed.priority

        fun openPrioritySections(memos: List<MemoItem>): List<PrioritySection> {
            val pending = memos.filter { !it.done }
            return TodoPriority.menuOrder.mapNotNull { priority ->
                pending.filter { it.todoPriority == priority }.takeIf { it.isNotEmpty() }?.let { PrioritySection(priority, it) }
            }
        }
        // Splits on "\n" only. Content with no non-empty line gets a fixed default title, and the
        // result is capped at 80 grapheme clusters.
        private fun firstLine(content: String): String = (content.split("\n").firstOrNull { it.isNotEmpty() } ?: "\u5907\u5FD8\u5F55").graphemePrefix(80)
    }
}
