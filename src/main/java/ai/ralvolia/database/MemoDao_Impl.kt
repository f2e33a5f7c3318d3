/*
 * Room DAO implementation over the memo table, keyed by (ownerId, localId). Writes go through
 * [execute] or the upsert adapter inside performSuspending as write transactions. Reads go through
 * [query], which runs read-only and maps each row to a MemoRecord by column name. replaceAll wraps
 * the interface's own body in one transaction. Each query here filters by owner.
 */
package ai.ralvolia.database

import androidx.room.EntityUpsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performInTransactionSuspending
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass

@Suppress("UNCHECKED_CAST", "REDUNDANT_NULLABLE", "REDUNDANT_PROJECTION")
public class MemoDao_Impl(
  private val __db: RoomDatabase,
) : MemoDao {
  /**
   * The insert runs first; a row that breaks the (ownerId, localId) key is overwritten in full by
   * the update, so a record with an existing key replaces the stored row.
   */
  private val __upsertAdapterOfMemoRecord: EntityUpsertAdapter<MemoRecord> =
      EntityUpsertAdapter<MemoRecord>(MemoInsertAdapter(), MemoUpdateAdapter())

  /**
   * Uses the same upsert adapter as upsertAll, so a record whose key already exists replaces that
   * row instead of failing.
   */
  public override suspend fun insertAll(records: List<MemoRecord>): Unit = performSuspending(__db,
      false, true) { _connection ->
    __upsertAdapterOfMemoRecord.upsert(_connection, records)
  }

  /**
   * Single-record form of the same upsert.
   */
  public override suspend fun upsert(record: MemoRecord): Unit = performSuspending(__db, false,
      true) { _connection ->
    __upsertAdapterOfMemoRecord.upsert(_connection, record)
  }

  public override suspend fun upsertAll(records: List<MemoRecord>): Unit = performSuspending(__db,
      false, true) { _connection ->
    __upsertAdapterOfMemoRecord.upsert(_connection, records)
  }

  /**
   * Removes all of the owner's rows, including dirty and deleted ones, unlike deleteClean.
   */
  public override suspend fun deleteAll(ownerId: String): Unit =
      execute("DELETE FROM memo WHERE ownerId = ?", ownerId)

  /**
   * No matching row makes this a no-op.
   */
  public override suspend fun delete(ownerId: String, localId: String): Unit =
      execute("DELETE FROM memo WHERE ownerId = ? AND localId = ?", ownerId, localId)

  /** Keeps rows flagged deleted; no ORDER BY. */
  public override suspend fun all(ownerId: String): List<MemoRecord> =
      query("SELECT * FROM memo WHERE ownerId = ?", ownerId)

  /** The owner's rows not flagged deleted, newest updatedAt first. */
  public override suspend fun visible(ownerId: String): List<MemoRecord> =
      query("SELECT * FROM memo WHERE ownerId = ? AND deleted = 0 ORDER BY updatedAt DESC", ownerId)

  /** Clears only rows with no local change to keep: dirty or deleted rows stay. */
  public override suspend fun deleteClean(ownerId: String): Unit =
      execute("DELETE FROM memo WHERE ownerId = ? AND dirty = 0 AND deleted = 0", ownerId)

  /**
   * The DAO's default replaceAll runs inside one transaction, so a failure partway through rolls
   * back the steps already done.
   */
  public override suspend fun replaceAll(records: List<MemoRecord>, ownerId: String): Unit =
      performInTransactionSuspending(__db) {
    super@MemoDao_Impl.replaceAll(records, ownerId)
  }

  /**
   * Arguments bind as text to placeholders in order, for example ownerId to 1 and localId to 2 in
   * [delete]. The statement is closed in finally even if step throws.
   */
  private suspend fun execute(_sql: String, vararg args: String): Unit = performSuspending(__db,
      false, true) { _connection ->
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      args.forEachIndexed { _index, _arg -> _stmt.bindText(_index + 1, _arg) }
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Read-only and outside a transaction. It binds only the owner to placeholder 1, so each SQL
   * string passed here must have exactly one placeholder.
   */
  private suspend fun query(_sql: String, ownerId: String): List<MemoRecord> =
      performSuspending(__db, true, false) { _connection ->
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      _stmt.bindText(1, ownerId)
      // Columns are found by name, so the column order of SELECT * doesn't matter; a missing
      // column throws.
      val _columnIndexOfOwnerId: Int = getColumnIndexOrThrow(_stmt, "ownerId")
      val _columnIndexOfLocalId: Int = getColumnIndexOrThrow(_stmt, "localId")
      val _columnIndexOfServerId: Int = getColumnIndexOrThrow(_stmt, "serverId")
      val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
      val _columnIndexOfContent: Int = getColumnIndexOrThrow(_stmt, "content")
      val _columnIndexOfDate: Int = getColumnIndexOrThrow(_stmt, "date")
      val _columnIndexOfDone: Int = getColumnIndexOrThrow(_stmt, "done")
      val _columnIndexOfPriority: Int = getColumnIndexOrThrow(_stmt, "priority")
      val _columnIndexOfDirty: Int = getColumnIndexOrThrow(_stmt, "dirty")
      val _columnIndexOfDeleted: Int = getColumnIndexOrThrow(_stmt, "deleted")
      val _columnIndexOfSyncState: Int = getColumnIndexOrThrow(_stmt, "syncState")
      val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
      val _columnIndexOfLastSyncedAt: Int = getColumnIndexOrThrow(_stmt, "lastSyncedAt")
      val _result: MutableList<MemoRecord> = mutableListOf()
      // step returns false after the last row; no matching rows give an empty list.
      while (_stmt.step()) {
        // Flag columns read any non-zero value as true, and priority is narrowed from Long to Int.
        // Each nullable column is checked with isNull before getText.
        _result.add(MemoRecord(
          ownerId = _stmt.getText(_columnIndexOfOwnerId),
          localId = _stmt.getText(_columnIndexOfLocalId),
          serverId = if (_stmt.isNull(_columnIndexOfServerId)) null else _stmt.getText(_columnIndexOfServerId),
          title = _stmt.getText(_columnIndexOfTitle),
          content = _stmt.getText(_columnIndexOfContent),
          `date` = if (_stmt.isNull(_columnIndexOfDate)) null else _stmt.getText(_columnIndexOfDate),
          done = _stmt.getLong(_columnIndexOfDone) != 0L,
          priority = _stmt.getLong(_columnIndexOfPriority).toInt(),
          dirty = _stmt.getLong(_columnIndexOfDirty) != 0L,
          deleted = _stmt.getLong(_columnIndexOfDeleted) != 0L,
          syncState = if (_stmt.isNull(_columnIndexOfSyncState)) null else _stmt.getText(_columnIndexOfSyncState),
          updatedAt = if (_stmt.isNull(_columnIndexOfUpdatedAt)) null else _stmt.getText(_columnIndexOfUpdatedAt),
          lastSyncedAt = if (_stmt.isNull(_columnIndexOfLastSyncedAt)) null else _stmt.getText(_columnIndexOfLastSyncedAt),
        ))
      }
      _result
    } finally {
      _stmt.close()
    }
  }

  public companion object {
    /** Empty because every column maps directly to String, Int or Boolean. */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
