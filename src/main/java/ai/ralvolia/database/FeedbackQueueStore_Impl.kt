/*
 * Runs the feedback outbox queries against a RoomDatabase, preparing one SQLite statement per
 * call. Writes go through performSuspending as read-write transactions, and reads run as read-only
 * calls outside a transaction. save uses an upsert adapter that pairs an insert with an update
 * keyed on owner and report ID. The read methods turn each result row back into a
 * FeedbackQueueItem by looking up columns by name. Each prepared statement is closed in a finally
 * block, so a bind, step or mapping that throws does not leave it open.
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

@Suppress("ArrayInDataClass", "EnumEntryName", "RemoveRedundantQualifierName", "UNCHECKED_CAST")
public class FeedbackQueueStore_Impl(
  __db: RoomDatabase,
) : FeedbackQueueStore {
  /**
   * Every query borrows its connection from this database through performSuspending.
   */
  private val __db: RoomDatabase

  /**
   * Built once in init and reused by every save call.
   */
  private val __upsertAdapterOfFeedbackQueueItem: EntityUpsertAdapter<FeedbackQueueItem>
  init {
    this.__db = __db
    // Room's upsert adapter tries the insert first; when the composite primary key already exists
    // it runs the update instead, so save either adds a row or overwrites all eight columns of the
    // existing one.
    this.__upsertAdapterOfFeedbackQueueItem = EntityUpsertAdapter<FeedbackQueueItem>(object :
        EntityInsertAdapter<FeedbackQueueItem>() {
      protected override fun createQuery(): String =
          "INSERT INTO `feedback_outbox` (`ownerID`,`clientReportID`,`payloadFilename`,`state`,`attempts`,`nextAttemptAt`,`createdAt`,`errorCode`) VALUES (?,?,?,?,?,?,?,?)"

      // Binds the eight entity fields in the same order as the INSERT column list, with
      // placeholders numbered from 1.
      protected override fun bind(statement: SQLiteStatement, entity: FeedbackQueueItem) {
        statement.bindText(1, entity.ownerId)
        statement.bindText(2, entity.clientReportId)
        statement.bindText(3, entity.payloadFilename)
        statement.bindText(4, entity.state)
        statement.bindLong(5, entity.attempts.toLong())
        statement.bindDouble(6, entity.nextAttemptAt)
        statement.bindText(7, entity.createdAt)
        val _tmpErrorCode: String? = entity.errorCode
        // A null error code is stored as SQL NULL, not as text, and the read methods test for it
        // with isNull.
        if (_tmpErrorCode == null) {
          statement.bindNull(8)
        } else {
          statement.bindText(8, _tmpErrorCode)
        }
      }
    }, object : EntityDeleteOrUpdateAdapter<FeedbackQueueItem>() {
      protected override fun createQuery(): String =
          "UPDATE `feedback_outbox` SET `ownerID` = ?,`clientReportID` = ?,`payloadFilename` = ?,`state` = ?,`attempts` = ?,`nextAttemptAt` = ?,`createdAt` = ?,`errorCode` = ? WHERE `ownerID` = ? AND `clientReportID` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: FeedbackQueueItem) {
        statement.bindText(1, entity.ownerId)
        statement.bindText(2, entity.clientReportId)
        statement.bindText(3, entity.payloadFilename)
        statement.bindText(4, entity.state)
        statement.bindLong(5, entity.attempts.toLong())
        statement.bindDouble(6, entity.nextAttemptAt)
        statement.bindText(7, entity.createdAt)
        val _tmpErrorCode: String? = entity.errorCode
        if (_tmpErrorCode == null) {
          statement.bindNull(8)
        } else {
          statement.bindText(8, _tmpErrorCode)
        }
        // Positions 9 and 10 fill the WHERE clause, so the row is found by the same owner and
        // report ID that positions 1 and 2 write back, and the key never changes.
        statement.bindText(9, entity.ownerId)
        statement.bindText(10, entity.clientReportId)
      }
    })
  }

  /**
   * The flags mark the call as not read-only and wrapped in a transaction, so the insert attempt
   * and any fallback update commit together.
   */
  public override suspend fun save(item: FeedbackQueueItem): Unit = performSuspending(__db, false, true) { _connection ->
    __upsertAdapterOfFeedbackQueueItem.upsert(_connection, item)
  }

  /**
   * Returns every row for one owner, sorted by createdAt compared as text; an owner with no rows
   * yields an empty list.
   */
  public override suspend fun all(ownerId: String): List<FeedbackQueueItem> {
    val _sql: String = "SELECT * FROM feedback_outbox WHERE ownerID = ? ORDER BY createdAt"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, ownerId)
        // Columns are found by name once per query, not by position; a missing column throws
        // before any row is read.
        val _columnIndexOfOwnerId: Int = getColumnIndexOrThrow(_stmt, "ownerID")
        val _columnIndexOfClientReportId: Int = getColumnIndexOrThrow(_stmt, "clientReportID")
        val _columnIndexOfPayloadFilename: Int = getColumnIndexOrThrow(_stmt, "payloadFilename")
        val _columnIndexOfState: Int = getColumnIndexOrThrow(_stmt, "state")
        val _columnIndexOfAttempts: Int = getColumnIndexOrThrow(_stmt, "attempts")
        val _columnIndexOfNextAttemptAt: Int = getColumnIndexOrThrow(_stmt, "nextAttemptAt")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfErrorCode: Int = getColumnIndexOrThrow(_stmt, "errorCode")
        val _result: MutableList<FeedbackQueueItem> = mutableListOf()
        // step returns false once no row is left, so an empty result leaves the loop without
        // adding anything.
        while (_stmt.step()) {
          val _item: FeedbackQueueItem
          val _tmpOwnerId: String
          _tmpOwnerId = _stmt.getText(_columnIndexOfOwnerId)
          val _tmpClientReportId: String
          _tmpClientReportId = _stmt.getText(_columnIndexOfClientReportId)
          val _tmpPayloadFilename: String
          _tmpPayloadFilename = _stmt.getText(_columnIndexOfPayloadFilename)
          val _tmpState: String
          _tmpState = _stmt.getText(_columnIndexOfState)
          val _tmpAttempts: Int
          // attempts is read as a 64-bit integer and narrowed to Int; values written from an Int
          // come back unchanged.
          _tmpAttempts = _stmt.getLong(_columnIndexOfAttempts).toInt()
          val _tmpNextAttemptAt: Double
          _tmpNextAttemptAt = _stmt.getDouble(_columnIndexOfNextAttemptAt)
          val _tmpCreatedAt: String
          _tmpCreatedAt = _stmt.getText(_columnIndexOfCreatedAt)
          val _tmpErrorCode: String?
          if (_stmt.isNull(_columnIndexOfErrorCode)) {
            _tmpErrorCode = null
          } else {
            _tmpErrorCode = _stmt.getText(_columnIndexOfErrorCode)
          }
          _item = FeedbackQueueItem(_tmpOwnerId,_tmpClientReportId,_tmpPayloadFilename,_tmpState,_tmpAttempts,_tmpNextAttemptAt,_tmpCreatedAt,_tmpErrorCode)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Uses the same row mapping as all, but across every owner and only for rows whose state is
   * exactly 'deleting', with no ordering.
   */
  public override suspend fun pendingDeletion(): List<FeedbackQueueItem> {
    val _sql: String = "SELECT * FROM feedback_outbox WHERE state = 'deleting'"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfOwnerId: Int = getColumnIndexOrThrow(_stmt, "ownerID")
        val _columnIndexOfClientReportId: Int = getColumnIndexOrThrow(_stmt, "clientReportID")
        val _columnIndexOfPayloadFilename: Int = getColumnIndexOrThrow(_stmt, "payloadFilename")
        val _columnIndexOfState: Int = getColumnIndexOrThrow(_stmt, "state")
        val _columnIndexOfAttempts: Int = getColumnIndexOrThrow(_stmt, "attempts")
        val _columnIndexOfNextAttemptAt: Int = getColumnIndexOrThrow(_stmt, "nextAttemptAt")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfErrorCode: Int = getColumnIndexOrThrow(_stmt, "errorCode")
        val _result: MutableList<FeedbackQueueItem> = mutableListOf()
        while (_stmt.step()) {
          val _item: FeedbackQueueItem
          val _tmpOwnerId: String
          _tmpOwnerId = _stmt.getText(_columnIndexOfOwnerId)
          val _tmpClientReportId: String
          _tmpClientReportId = _stmt.getText(_columnIndexOfClientReportId)
          val _tmpPayloadFilename: String
          _tmpPayloadFilename = _stmt.getText(_columnIndexOfPayloadFilename)
          val _tmpState: String
          _tmpState = _stmt.getText(_columnIndexOfState)
          val _tmpAttempts: Int
          _tmpAttempts = _stmt.getLong(_columnIndexOfAttempts).toInt()
          val _tmpNextAttemptAt: Double
          _tmpNextAttemptAt = _stmt.getDouble(_columnIndexOfNextAttemptAt)
          val _tmpCreatedAt: String
          _tmpCreatedAt = _stmt.getText(_columnIndexOfCreatedAt)
          val _tmpErrorCode: String?
          if (_stmt.isNull(_columnIndexOfErrorCode)) {
            _tmpErrorCode = null
          } else {
            _tmpErrorCode = _stmt.getText(_columnIndexOfErrorCode)
          }
          _item = FeedbackQueueItem(_tmpOwnerId,_tmpClientReportId,_tmpPayloadFilename,_tmpState,_tmpAttempts,_tmpNextAttemptAt,_tmpCreatedAt,_tmpErrorCode)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Reads only payloadFilename, from every row of every owner; duplicates stay in this list and
   * are removed by allFilenames.
   */
  public override suspend fun allFilenameList(): List<String> {
    val _sql: String = "SELECT payloadFilename FROM feedback_outbox"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: MutableList<String> = mutableListOf()
        while (_stmt.step()) {
          val _item: String
          // Index 0 because the query selects a single column.
          _item = _stmt.getText(0)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Removes at most one row, since owner and report ID form the primary key; if no row matches,
   * the call simply finishes without error.
   */
  public override suspend fun delete(ownerId: String, clientReportId: String): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "DELETE FROM feedback_outbox WHERE ownerID = ? AND clientReportID = ?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, ownerId)
      _argIndex = 2
      _stmt.bindText(_argIndex, clientReportId)
      // A DELETE returns no rows, so a single step runs it.
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Clears the whole outbox for one owner in one statement and leaves other owners' rows in place.
   */
  public override suspend fun deleteAll(ownerId: String): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "DELETE FROM feedback_outbox WHERE ownerID = ?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, ownerId)
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  public companion object {
    /**
     * Empty because every column maps directly to String, Int, Double or nullable String, so no
     * type converter is needed.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
