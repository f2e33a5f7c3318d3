/*
 * Reads and writes rows of the idea table, keyed by the pair ownerId and localId, for a single
 * owner per call. Each method runs its SQL through performSuspending on the shared RoomDatabase.
 * The two queries run read-only without a transaction, while upsert and the three deletes run
 * writable inside a transaction. Writes bind the record's eleven fields by position, storing
 * booleans as 0 or 1 and absent text as SQL NULL. Reads look up column indexes by name and rebuild
 * one IdeaRecord per result row.
 */
package ai.ralvolia.database

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.EntityUpsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass

@Suppress("UNCHECKED_CAST", "REDUNDANT_NULLABLE", "REDUNDANT_PROJECTION")
public class IdeaDao_Impl(
  private val __db: RoomDatabase,
) : IdeaDao {
  /**
   * The INSERT is tried first; when it fails on a uniqueness conflict the adapter falls back to
   * the UPDATE. A record whose (ownerId, localId) already exists is therefore overwritten in place
   * rather than duplicated.
   */
  private val __upsertAdapterOfIdeaRecord: EntityUpsertAdapter<IdeaRecord> = EntityUpsertAdapter<IdeaRecord>(
      entityInsertAdapter = object : EntityInsertAdapter<IdeaRecord>() {
        protected override fun createQuery(): String =
            "INSERT INTO `idea` (`localId`,`ownerId`,`serverId`,`title`,`content`,`date`,`dirty`,`deleted`,`syncState`,`updatedAt`,`lastSyncedAt`) VALUES (?,?,?,?,?,?,?,?,?,?,?)"

        // Binds placeholders 1 to 11 in the same column order as the INSERT text, so reordering
        // either side would store fields in the wrong columns. Nullable fields bind NULL instead
        // of text.
        protected override fun bind(statement: SQLiteStatement, entity: IdeaRecord) {
          statement.bindText(1, entity.localId)
          statement.bindText(2, entity.ownerId)
          val _tmpserverId: String? = entity.serverId
          if (_tmpserverId == null) {
            statement.bindNull(3)
          } else {
            statement.bindText(3, _tmpserverId)
          }
          statement.bindText(4, entity.title)
          statement.bindText(5, entity.content)
          val _tmpdate: String? = entity.date
          if (_tmpdate == null) {
            statement.bindNull(6)
          } else {
            statement.bindText(6, _tmpdate)
          }
          // dirty and deleted are stored as integers: true binds 1 and false binds 0. This is what
          // the dirty = 0 and deleted = 0 filters in the queries below compare against.
          val _tmp: Int = if (entity.dirty) 1 else 0
          statement.bindLong(7, _tmp.toLong())
          val _tmp_1: Int = if (entity.deleted) 1 else 0
          statement.bindLong(8, _tmp_1.toLong())
          val _tmpsyncState: String? = entity.syncState
          if (_tmpsyncState == null) {
            statement.bindNull(9)
          } else {
            statement.bindText(9, _tmpsyncState)
          }
          val _tmpupdatedAt: String? = entity.updatedAt
          if (_tmpupdatedAt == null) {
            statement.bindNull(10)
          } else {
            statement.bindText(10, _tmpupdatedAt)
          }
          val _tmplastSyncedAt: String? = entity.lastSyncedAt
          if (_tmplastSyncedAt == null) {
            statement.bindNull(11)
          } else {
            statement.bindText(11, _tmplastSyncedAt)
          }
        }
      },
      updateAdapter = object : EntityDeleteOrUpdateAdapter<IdeaRecord>() {
        // Rewrites every column of the row matched by the composite primary key. The key columns
        // are also set, to the same values they are matched on.
        protected override fun createQuery(): String =
            "UPDATE `idea` SET `localId` = ?,`ownerId` = ?,`serverId` = ?,`title` = ?,`content` = ?,`date` = ?,`dirty` = ?,`deleted` = ?,`syncState` = ?,`updatedAt` = ?,`lastSyncedAt` = ? WHERE `ownerId` = ? AND `localId` = ?"

        protected override fun bind(statement: SQLiteStatement, entity: IdeaRecord) {
          statement.bindText(1, entity.localId)
          statement.bindText(2, entity.ownerId)
          val _tmpserverId: String? = entity.serverId
          if (_tmpserverId == null) {
            statement.bindNull(3)
          } else {
            statement.bindText(3, _tmpserverId)
          }
          statement.bindText(4, entity.title)
          statement.bindText(5, entity.content)
          val _tmpdate: String? = entity.date
          if (_tmpdate == null) {
            statement.bindNull(6)
          } else {
            statement.bindText(6, _tmpdate)
          }
          val _tmp: Int = if (entity.dirty) 1 else 0
          statement.bindLong(7, _tmp.toLong())
          val _tmp_1: Int = if (entity.deleted) 1 else 0
          statement.bindLong(8, _tmp_1.toLong())
          val _tmpsyncState: String? = entity.syncState
          if (_tmpsyncState == null) {
            statement.bindNull(9)
          } else {
            statement.bindText(9, _tmpsyncState)
          }
          val _tmpupdatedAt: String? = entity.updatedAt
          if (_tmpupdatedAt == null) {
            statement.bindNull(10)
          } else {
            statement.bindText(10, _tmpupdatedAt)
          }
          val _tmplastSyncedAt: String? = entity.lastSyncedAt
          if (_tmplastSyncedAt == null) {
            statement.bindNull(11)
          } else {
            statement.bindText(11, _tmplastSyncedAt)
          }
          // Placeholders 12 and 13 feed the WHERE clause, so the row updated is the one whose key
          // equals the record's own ownerId and localId.
          statement.bindText(12, entity.ownerId)
          statement.bindText(13, entity.localId)
        }
      }
  )

  /**
   * This call is writable and transactional (isReadOnly false, inTransaction true), so the insert
   * attempt and any fallback update run in the same transaction.
   */
  public override suspend fun upsert(record: IdeaRecord): Unit = performSuspending(__db, false,
      true) { _connection ->
    __upsertAdapterOfIdeaRecord.upsert(_connection, record)
  }

  /**
   * Returns the owner's rows not flagged deleted, newest first. updatedAt is text, so DESC
   * compares strings. Rows whose updatedAt is NULL sort last, because SQLite treats NULL as
   * smaller than any value. An owner with no matching rows yields an empty list.
   */
  public override suspend fun visible(ownerId: String): List<IdeaRecord> {
    val _sql: String = "SELECT * FROM idea WHERE ownerId = ? AND deleted = 0 ORDER BY updatedAt DESC"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, ownerId)
        // Indexes are resolved by name once, before stepping, and a missing column throws instead
        // of reading the wrong one.
        val _columnIndexOfLocalId: Int = getColumnIndexOrThrow(_stmt, "localId")
        val _columnIndexOfOwnerId: Int = getColumnIndexOrThrow(_stmt, "ownerId")
        val _columnIndexOfServerId: Int = getColumnIndexOrThrow(_stmt, "serverId")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfContent: Int = getColumnIndexOrThrow(_stmt, "content")
        val _columnIndexOfDate: Int = getColumnIndexOrThrow(_stmt, "date")
        val _columnIndexOfDirty: Int = getColumnIndexOrThrow(_stmt, "dirty")
        val _columnIndexOfDeleted: Int = getColumnIndexOrThrow(_stmt, "deleted")
        val _columnIndexOfSyncState: Int = getColumnIndexOrThrow(_stmt, "syncState")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _columnIndexOfLastSyncedAt: Int = getColumnIndexOrThrow(_stmt, "lastSyncedAt")
        val _result: MutableList<IdeaRecord> = mutableListOf()
        while (_stmt.step()) {
          val _item: IdeaRecord
          val _tmpLocalId: String
          // localId, ownerId, title and content are read without a null check, matching their
          // non-null types in IdeaRecord.
          _tmpLocalId = _stmt.getText(_columnIndexOfLocalId)
          val _tmpOwnerId: String
          _tmpOwnerId = _stmt.getText(_columnIndexOfOwnerId)
          val _tmpServerId: String?
          if (_stmt.isNull(_columnIndexOfServerId)) {
            _tmpServerId = null
          } else {
            _tmpServerId = _stmt.getText(_columnIndexOfServerId)
          }
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpContent: String
          _tmpContent = _stmt.getText(_columnIndexOfContent)
          val _tmpDate: String?
          if (_stmt.isNull(_columnIndexOfDate)) {
            _tmpDate = null
          } else {
            _tmpDate = _stmt.getText(_columnIndexOfDate)
          }
          val _tmpDirty: Boolean
          val _tmp: Int
          // Stored integers map back to booleans by a non-zero test, so 1 gives true and 0 gives
          // false.
          _tmp = _stmt.getLong(_columnIndexOfDirty).toInt()
          _tmpDirty = _tmp != 0
          val _tmpDeleted: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfDeleted).toInt()
          _tmpDeleted = _tmp_1 != 0
          val _tmpSyncState: String?
          if (_stmt.isNull(_columnIndexOfSyncState)) {
            _tmpSyncState = null
          } else {
            _tmpSyncState = _stmt.getText(_columnIndexOfSyncState)
          }
          val _tmpUpdatedAt: String?
          if (_stmt.isNull(_columnIndexOfUpdatedAt)) {
            _tmpUpdatedAt = null
          } else {
            _tmpUpdatedAt = _stmt.getText(_columnIndexOfUpdatedAt)
          }
          val _tmpLastSyncedAt: String?
          if (_stmt.isNull(_columnIndexOfLastSyncedAt)) {
            _tmpLastSyncedAt = null
          } else {
            _tmpLastSyncedAt = _stmt.getText(_columnIndexOfLastSyncedAt)
          }
          _item =
              IdeaRecord(_tmpLocalId,_tmpOwnerId,_tmpServerId,_tmpTitle,_tmpContent,_tmpDate,_tmpDirty,_tmpDeleted,_tmpSyncState,_tmpUpdatedAt,_tmpLastSyncedAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Like visible, but with no deleted filter and no ORDER BY. Rows flagged deleted are included,
   * and row order is whatever SQLite returns.
   */
  public override suspend fun all(ownerId: String): List<IdeaRecord> {
    val _sql: String = "SELECT * FROM idea WHERE ownerId = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, ownerId)
        val _columnIndexOfLocalId: Int = getColumnIndexOrThrow(_stmt, "localId")
        val _columnIndexOfOwnerId: Int = getColumnIndexOrThrow(_stmt, "ownerId")
        val _columnIndexOfServerId: Int = getColumnIndexOrThrow(_stmt, "serverId")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfContent: Int = getColumnIndexOrThrow(_stmt, "content")
        val _columnIndexOfDate: Int = getColumnIndexOrThrow(_stmt, "date")
        val _columnIndexOfDirty: Int = getColumnIndexOrThrow(_stmt, "dirty")
        val _columnIndexOfDeleted: Int = getColumnIndexOrThrow(_stmt, "deleted")
        val _columnIndexOfSyncState: Int = getColumnIndexOrThrow(_stmt, "syncState")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _columnIndexOfLastSyncedAt: Int = getColumnIndexOrThrow(_stmt, "lastSyncedAt")
        val _result: MutableList<IdeaRecord> = mutableListOf()
        while (_stmt.step()) {
          val _item: IdeaRecord
          val _tmpLocalId: String
          _tmpLocalId = _stmt.getText(_columnIndexOfLocalId)
          val _tmpOwnerId: String
          _tmpOwnerId = _stmt.getText(_columnIndexOfOwnerId)
          val _tmpServerId: String?
          if (_stmt.isNull(_columnIndexOfServerId)) {
            _tmpServerId = null
          } else {
            _tmpServerId = _stmt.getText(_columnIndexOfServerId)
          }
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpContent: String
          _tmpContent = _stmt.getText(_columnIndexOfContent)
          val _tmpDate: String?
          if (_stmt.isNull(_columnIndexOfDate)) {
            _tmpDate = null
          } else {
            _tmpDate = _stmt.getText(_columnIndexOfDate)
          }
          val _tmpDirty: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfDirty).toInt()
          _tmpDirty = _tmp != 0
          val _tmpDeleted: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfDeleted).toInt()
          _tmpDeleted = _tmp_1 != 0
          val _tmpSyncState: String?
          if (_stmt.isNull(_columnIndexOfSyncState)) {
            _tmpSyncState = null
          } else {
            _tmpSyncState = _stmt.getText(_columnIndexOfSyncState)
          }
          val _tmpUpdatedAt: String?
          if (_stmt.isNull(_columnIndexOfUpdatedAt)) {
            _tmpUpdatedAt = null
          } else {
            _tmpUpdatedAt = _stmt.getText(_columnIndexOfUpdatedAt)
          }
          val _tmpLastSyncedAt: String?
          if (_stmt.isNull(_columnIndexOfLastSyncedAt)) {
            _tmpLastSyncedAt = null
          } else {
            _tmpLastSyncedAt = _stmt.getText(_columnIndexOfLastSyncedAt)
          }
          _item =
              IdeaRecord(_tmpLocalId,_tmpOwnerId,_tmpServerId,_tmpTitle,_tmpContent,_tmpDate,_tmpDirty,_tmpDeleted,_tmpSyncState,_tmpUpdatedAt,_tmpLastSyncedAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Removes one row by its full key; a key that matches nothing deletes nothing and raises no
   * error. Unlike setting the deleted flag, this leaves no row behind.
   */
  public override suspend fun delete(ownerId: String, localId: String): Unit {
    val _sql: String = "DELETE FROM idea WHERE ownerId = ? AND localId = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, ownerId)
        _argIndex = 2
        _stmt.bindText(_argIndex, localId)
        // A single step runs the DELETE; it produces no rows, so the result of step is ignored.
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Deletes only the owner's rows that are neither dirty nor deleted. Given rows (dirty 0, deleted
   * 0), (dirty 1, deleted 0) and (dirty 0, deleted 1), only the first is removed. Rows carrying
   * local changes or a deleted flag stay.
   */
  public override suspend fun deleteClean(ownerId: String): Unit {
    val _sql: String = "DELETE FROM idea WHERE ownerId = ? AND dirty = 0 AND deleted = 0"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, ownerId)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Drops every row for the owner, whatever its dirty or deleted flags; other owners' rows are
   * untouched.
   */
  public override suspend fun deleteAll(ownerId: String): Unit {
    val _sql: String = "DELETE FROM idea WHERE ownerId = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, ownerId)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public companion object {
    /**
     * Empty because every IdeaRecord column is String, nullable String or Boolean, none of which
     * needs a custom converter.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
