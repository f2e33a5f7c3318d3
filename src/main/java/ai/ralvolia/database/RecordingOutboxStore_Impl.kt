package ai.ralvolia.database

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.EntityUpsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import javax.`annotation`.processing.Generated
import kotlin.reflect.KClass

@Generated(value = ["androidx.room.RoomProcessor"])
@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL"])
public class RecordingOutboxStore_Impl(
  __db: RoomDatabase,
) : RecordingOutboxStore {
  private val __db: RoomDatabase

  private val __insertAdapterOfRecordingOutboxItem: EntityInsertAdapter<RecordingOutboxItem>

  private val __upsertAdapterOfRecordingOutboxItem: EntityUpsertAdapter<RecordingOutboxItem>

  init {
    this.__db = __db
    this.__insertAdapterOfRecordingOutboxItem = object : EntityInsertAdapter<RecordingOutboxItem>()
        {
      protected override fun createQuery(): String = "INSERT OR ABORT INTO `recording_outbox` (`ownerId`,`localId`,`serverRecordingId`,`filePath`,`category`,`durationSeconds`,`recordedAt`,`title`,`contentType`,`fileSize`,`fileKey`,`state`,`attemptCount`,`lastError`,`nextAttemptAt`,`createdAt`,`updatedAt`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: RecordingOutboxItem) {
        statement.bindText(1, entity.ownerId)
        statement.bindText(2, entity.localId)
        val _tmpServerRecordingId: String? = entity.serverRecordingId
        if (_tmpServerRecordingId == null) {
          statement.bindNull(3)
        } else {
          statement.bindText(3, _tmpServerRecordingId)
        }
        statement.bindText(4, entity.filePath)
        statement.bindText(5, entity.category)
        val _tmpDurationSeconds: Double? = entity.durationSeconds
        if (_tmpDurationSeconds == null) {
          statement.bindNull(6)
        } else {
          statement.bindDouble(6, _tmpDurationSeconds)
        }
        val _tmpRecordedAt: String? = entity.recordedAt
        if (_tmpRecordedAt == null) {
          statement.bindNull(7)
        } else {
          statement.bindText(7, _tmpRecordedAt)
        }
        val _tmpTitle: String? = entity.title
        if (_tmpTitle == null) {
          statement.bindNull(8)
        } else {
          statement.bindText(8, _tmpTitle)
        }
        val _tmpContentType: String? = entity.contentType
        if (_tmpContentType == null) {
          statement.bindNull(9)
        } else {
          statement.bindText(9, _tmpContentType)
        }
        val _tmpFileSize: Long? = entity.fileSize
        if (_tmpFileSize == null) {
          statement.bindNull(10)
        } else {
          statement.bindLong(10, _tmpFileSize)
        }
        val _tmpFileKey: String? = entity.fileKey
        if (_tmpFileKey == null) {
          statement.bindNull(11)
        } else {
          statement.bindText(11, _tmpFileKey)
        }
        statement.bindText(12, entity.state)
        statement.bindLong(13, entity.attemptCount.toLong())
        val _tmpLastError: String? = entity.lastError
        if (_tmpLastError == null) {
          statement.bindNull(14)
        } else {
          statement.bindText(14, _tmpLastError)
        }
        val _tmpNextAttemptAt: String? = entity.nextAttemptAt
        if (_tmpNextAttemptAt == null) {
          statement.bindNull(15)
        } else {
          statement.bindText(15, _tmpNextAttemptAt)
        }
        statement.bindText(16, entity.createdAt)
        statement.bindText(17, entity.updatedAt)
      }
    }
    this.__upsertAdapterOfRecordingOutboxItem = EntityUpsertAdapter<RecordingOutboxItem>(
        object : EntityInsertAdapter<RecordingOutboxItem>() {
      protected override fun createQuery(): String = "INSERT INTO `recording_outbox` (`ownerId`,`localId`,`serverRecordingId`,`filePath`,`category`,`durationSeconds`,`recordedAt`,`title`,`contentType`,`fileSize`,`fileKey`,`state`,`attemptCount`,`lastError`,`nextAttemptAt`,`createdAt`,`updatedAt`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: RecordingOutboxItem) {
        statement.bindText(1, entity.ownerId)
        statement.bindText(2, entity.localId)
        val _tmpServerRecordingId: String? = entity.serverRecordingId
        if (_tmpServerRecordingId == null) {
          statement.bindNull(3)
        } else {
          statement.bindText(3, _tmpServerRecordingId)
        }
        statement.bindText(4, entity.filePath)
        statement.bindText(5, entity.category)
        val _tmpDurationSeconds: Double? = entity.durationSeconds
        if (_tmpDurationSeconds == null) {
          statement.bindNull(6)
        } else {
          statement.bindDouble(6, _tmpDurationSeconds)
        }
        val _tmpRecordedAt: String? = entity.recordedAt
        if (_tmpRecordedAt == null) {
          statement.bindNull(7)
        } else {
          statement.bindText(7, _tmpRecordedAt)
        }
        val _tmpTitle: String? = entity.title
        if (_tmpTitle == null) {
          statement.bindNull(8)
        } else {
          statement.bindText(8, _tmpTitle)
        }
        val _tmpContentType: String? = entity.contentType
        if (_tmpContentType == null) {
          statement.bindNull(9)
        } else {
          statement.bindText(9, _tmpContentType)
        }
        val _tmpFileSize: Long? = entity.fileSize
        if (_tmpFileSize == null) {
          statement.bindNull(10)
        } else {
          statement.bindLong(10, _tmpFileSize)
        }
        val _tmpFileKey: String? = entity.fileKey
        if (_tmpFileKey == null) {
          statement.bindNull(11)
        } else {
          statement.bindText(11, _tmpFileKey)
        }
        statement.bindText(12, entity.state)
        statement.bindLong(13, entity.attemptCount.toLong())
        val _tmpLastError: String? = entity.lastError
        if (_tmpLastError == null) {
          statement.bindNull(14)
        } else {
          statement.bindText(14, _tmpLastError)
        }
        val _tmpNextAttemptAt: String? = entity.nextAttemptAt
        if (_tmpNextAttemptAt == null) {
          statement.bindNull(15)
        } else {
          statement.bindText(15, _tmpNextAttemptAt)
        }
        statement.bindText(16, entity.createdAt)
        statement.bindText(17, entity.updatedAt)
      }
    }, object : EntityDeleteOrUpdateAdapter<RecordingOutboxItem>() {
      protected override fun createQuery(): String = "UPDATE `recording_outbox` SET `ownerId` = ?,`localId` = ?,`serverRecordingId` = ?,`filePath` = ?,`category` = ?,`durationSeconds` = ?,`recordedAt` = ?,`title` = ?,`contentType` = ?,`fileSize` = ?,`fileKey` = ?,`state` = ?,`attemptCount` = ?,`lastError` = ?,`nextAttemptAt` = ?,`createdAt` = ?,`updatedAt` = ? WHERE `ownerId` = ? AND `localId` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: RecordingOutboxItem) {
        statement.bindText(1, entity.ownerId)
        statement.bindText(2, entity.localId)
        val _tmpServerRecordingId: String? = entity.serverRecordingId
        if (_tmpServerRecordingId == null) {
          statement.bindNull(3)
        } else {
          statement.bindText(3, _tmpServerRecordingId)
        }
        statement.bindText(4, entity.filePath)
        statement.bindText(5, entity.category)
        val _tmpDurationSeconds: Double? = entity.durationSeconds
        if (_tmpDurationSeconds == null) {
          statement.bindNull(6)
        } else {
          statement.bindDouble(6, _tmpDurationSeconds)
        }
        val _tmpRecordedAt: String? = entity.recordedAt
        if (_tmpRecordedAt == null) {
          statement.bindNull(7)
        } else {
          statement.bindText(7, _tmpRecordedAt)
        }
        val _tmpTitle: String? = entity.title
        if (_tmpTitle == null) {
          statement.bindNull(8)
        } else {
          statement.bindText(8, _tmpTitle)
        }
        val _tmpContentType: String? = entity.contentType
        if (_tmpContentType == null) {
          statement.bindNull(9)
        } else {
          statement.bindText(9, _tmpContentType)
        }
        val _tmpFileSize: Long? = entity.fileSize
        if (_tmpFileSize == null) {
          statement.bindNull(10)
        } else {
          statement.bindLong(10, _tmpFileSize)
        }
        val _tmpFileKey: String? = entity.fileKey
        if (_tmpFileKey == null) {
          statement.bindNull(11)
        } else {
          statement.bindText(11, _tmpFileKey)
        }
        statement.bindText(12, entity.state)
        statement.bindLong(13, entity.attemptCount.toLong())
        val _tmpLastError: String? = entity.lastError
        if (_tmpLastError == null) {
          statement.bindNull(14)
        } else {
          statement.bindText(14, _tmpLastError)
        }
        val _tmpNextAttemptAt: String? = entity.nextAttemptAt
        if (_tmpNextAttemptAt == null) {
          statement.bindNull(15)
        } else {
          statement.bindText(15, _tmpNextAttemptAt)
        }
        statement.bindText(16, entity.createdAt)
        statement.bindText(17, entity.updatedAt)
        statement.bindText(18, entity.ownerId)
        statement.bindText(19, entity.localId)
      }
    })
  }

  public override suspend fun enqueue(item: RecordingOutboxItem): Unit = performSuspending(__db,
      false, true) { _connection ->
    __insertAdapterOfRecordingOutboxItem.insert(_connection, item)
  }

  public override suspend fun upsert(item: RecordingOutboxItem): Unit = performSuspending(__db,
      false, true) { _connection ->
    __upsertAdapterOfRecordingOutboxItem.upsert(_connection, item)
  }

  public override suspend fun pending(ownerId: String): List<RecordingOutboxItem> {
    val _sql: String = "SELECT * FROM recording_outbox WHERE ownerId = ? AND state != 'uploaded' ORDER BY createdAt"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, ownerId)
        val _columnIndexOfOwnerId: Int = getColumnIndexOrThrow(_stmt, "ownerId")
        val _columnIndexOfLocalId: Int = getColumnIndexOrThrow(_stmt, "localId")
        val _columnIndexOfServerRecordingId: Int = getColumnIndexOrThrow(_stmt, "serverRecordingId")
        val _columnIndexOfFilePath: Int = getColumnIndexOrThrow(_stmt, "filePath")
        val _columnIndexOfCategory: Int = getColumnIndexOrThrow(_stmt, "category")
        val _columnIndexOfDurationSeconds: Int = getColumnIndexOrThrow(_stmt, "durationSeconds")
        val _columnIndexOfRecordedAt: Int = getColumnIndexOrThrow(_stmt, "recordedAt")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfContentType: Int = getColumnIndexOrThrow(_stmt, "contentType")
        val _columnIndexOfFileSize: Int = getColumnIndexOrThrow(_stmt, "fileSize")
        val _columnIndexOfFileKey: Int = getColumnIndexOrThrow(_stmt, "fileKey")
        val _columnIndexOfState: Int = getColumnIndexOrThrow(_stmt, "state")
        val _columnIndexOfAttemptCount: Int = getColumnIndexOrThrow(_stmt, "attemptCount")
        val _columnIndexOfLastError: Int = getColumnIndexOrThrow(_stmt, "lastError")
        val _columnIndexOfNextAttemptAt: Int = getColumnIndexOrThrow(_stmt, "nextAttemptAt")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _result: MutableList<RecordingOutboxItem> = mutableListOf()
        while (_stmt.step()) {
          val _item: RecordingOutboxItem
          val _tmpOwnerId: String
          _tmpOwnerId = _stmt.getText(_columnIndexOfOwnerId)
          val _tmpLocalId: String
          _tmpLocalId = _stmt.getText(_columnIndexOfLocalId)
          val _tmpServerRecordingId: String?
          if (_stmt.isNull(_columnIndexOfServerRecordingId)) {
            _tmpServerRecordingId = null
          } else {
            _tmpServerRecordingId = _stmt.getText(_columnIndexOfServerRecordingId)
          }
          val _tmpFilePath: String
          _tmpFilePath = _stmt.getText(_columnIndexOfFilePath)
          val _tmpCategory: String
          _tmpCategory = _stmt.getText(_columnIndexOfCategory)
          val _tmpDurationSeconds: Double?
          if (_stmt.isNull(_columnIndexOfDurationSeconds)) {
            _tmpDurationSeconds = null
          } else {
            _tmpDurationSeconds = _stmt.getDouble(_columnIndexOfDurationSeconds)
          }
          val _tmpRecordedAt: String?
          if (_stmt.isNull(_columnIndexOfRecordedAt)) {
            _tmpRecordedAt = null
          } else {
            _tmpRecordedAt = _stmt.getText(_columnIndexOfRecordedAt)
          }
          val _tmpTitle: String?
          if (_stmt.isNull(_columnIndexOfTitle)) {
            _tmpTitle = null
          } else {
            _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          }
          val _tmpContentType: String?
          if (_stmt.isNull(_columnIndexOfContentType)) {
            _tmpContentType = null
          } else {
            _tmpContentType = _stmt.getText(_columnIndexOfContentType)
          }
          val _tmpFileSize: Long?
          if (_stmt.isNull(_columnIndexOfFileSize)) {
            _tmpFileSize = null
          } else {
            _tmpFileSize = _stmt.getLong(_columnIndexOfFileSize)
          }
          val _tmpFileKey: String?
          if (_stmt.isNull(_columnIndexOfFileKey)) {
            _tmpFileKey = null
          } else {
            _tmpFileKey = _stmt.getText(_columnIndexOfFileKey)
          }
          val _tmpState: String
          _tmpState = _stmt.getText(_columnIndexOfState)
          val _tmpAttemptCount: Int
          _tmpAttemptCount = _stmt.getLong(_columnIndexOfAttemptCount).toInt()
          val _tmpLastError: String?
          if (_stmt.isNull(_columnIndexOfLastError)) {
            _tmpLastError = null
          } else {
            _tmpLastError = _stmt.getText(_columnIndexOfLastError)
          }
          val _tmpNextAttemptAt: String?
          if (_stmt.isNull(_columnIndexOfNextAttemptAt)) {
            _tmpNextAttemptAt = null
          } else {
            _tmpNextAttemptAt = _stmt.getText(_columnIndexOfNextAttemptAt)
          }
          val _tmpCreatedAt: String
          _tmpCreatedAt = _stmt.getText(_columnIndexOfCreatedAt)
          val _tmpUpdatedAt: String
          _tmpUpdatedAt = _stmt.getText(_columnIndexOfUpdatedAt)
          _item =
              RecordingOutboxItem(_tmpOwnerId,_tmpLocalId,_tmpServerRecordingId,_tmpFilePath,_tmpCategory,_tmpDurationSeconds,_tmpRecordedAt,_tmpTitle,_tmpContentType,_tmpFileSize,_tmpFileKey,_tmpState,_tmpAttemptCount,_tmpLastError,_tmpNextAttemptAt,_tmpCreatedAt,_tmpUpdatedAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun all(ownerId: String): List<RecordingOutboxItem> {
    val _sql: String = "SELECT * FROM recording_outbox WHERE ownerId = ? ORDER BY createdAt"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, ownerId)
        val _columnIndexOfOwnerId: Int = getColumnIndexOrThrow(_stmt, "ownerId")
        val _columnIndexOfLocalId: Int = getColumnIndexOrThrow(_stmt, "localId")
        val _columnIndexOfServerRecordingId: Int = getColumnIndexOrThrow(_stmt, "serverRecordingId")
        val _columnIndexOfFilePath: Int = getColumnIndexOrThrow(_stmt, "filePath")
        val _columnIndexOfCategory: Int = getColumnIndexOrThrow(_stmt, "category")
        val _columnIndexOfDurationSeconds: Int = getColumnIndexOrThrow(_stmt, "durationSeconds")
        val _columnIndexOfRecordedAt: Int = getColumnIndexOrThrow(_stmt, "recordedAt")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfContentType: Int = getColumnIndexOrThrow(_stmt, "contentType")
        val _columnIndexOfFileSize: Int = getColumnIndexOrThrow(_stmt, "fileSize")
        val _columnIndexOfFileKey: Int = getColumnIndexOrThrow(_stmt, "fileKey")
        val _columnIndexOfState: Int = getColumnIndexOrThrow(_stmt, "state")
        val _columnIndexOfAttemptCount: Int = getColumnIndexOrThrow(_stmt, "attemptCount")
        val _columnIndexOfLastError: Int = getColumnIndexOrThrow(_stmt, "lastError")
        val _columnIndexOfNextAttemptAt: Int = getColumnIndexOrThrow(_stmt, "nextAttemptAt")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _result: MutableList<RecordingOutboxItem> = mutableListOf()
        while (_stmt.step()) {
          val _item: RecordingOutboxItem
          val _tmpOwnerId: String
          _tmpOwnerId = _stmt.getText(_columnIndexOfOwnerId)
          val _tmpLocalId: String
          _tmpLocalId = _stmt.getText(_columnIndexOfLocalId)
          val _tmpServerRecordingId: String?
          if (_stmt.isNull(_columnIndexOfServerRecordingId)) {
            _tmpServerRecordingId = null
          } else {
            _tmpServerRecordingId = _stmt.getText(_columnIndexOfServerRecordingId)
          }
          val _tmpFilePath: String
          _tmpFilePath = _stmt.getText(_columnIndexOfFilePath)
          val _tmpCategory: String
          _tmpCategory = _stmt.getText(_columnIndexOfCategory)
          val _tmpDurationSeconds: Double?
          if (_stmt.isNull(_columnIndexOfDurationSeconds)) {
            _tmpDurationSeconds = null
          } else {
            _tmpDurationSeconds = _stmt.getDouble(_columnIndexOfDurationSeconds)
          }
          val _tmpRecordedAt: String?
          if (_stmt.isNull(_columnIndexOfRecordedAt)) {
            _tmpRecordedAt = null
          } else {
            _tmpRecordedAt = _stmt.getText(_columnIndexOfRecordedAt)
          }
          val _tmpTitle: String?
          if (_stmt.isNull(_columnIndexOfTitle)) {
            _tmpTitle = null
          } else {
            _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          }
          val _tmpContentType: String?
          if (_stmt.isNull(_columnIndexOfContentType)) {
            _tmpContentType = null
          } else {
            _tmpContentType = _stmt.getText(_columnIndexOfContentType)
          }
          val _tmpFileSize: Long?
          if (_stmt.isNull(_columnIndexOfFileSize)) {
            _tmpFileSize = null
          } else {
            _tmpFileSize = _stmt.getLong(_columnIndexOfFileSize)
          }
          val _tmpFileKey: String?
          if (_stmt.isNull(_columnIndexOfFileKey)) {
            _tmpFileKey = null
          } else {
            _tmpFileKey = _stmt.getText(_columnIndexOfFileKey)
          }
          val _tmpState: String
          _tmpState = _stmt.getText(_columnIndexOfState)
          val _tmpAttemptCount: Int
          _tmpAttemptCount = _stmt.getLong(_columnIndexOfAttemptCount).toInt()
          val _tmpLastError: String?
          if (_stmt.isNull(_columnIndexOfLastError)) {
            _tmpLastError = null
          } else {
            _tmpLastError = _stmt.getText(_columnIndexOfLastError)
          }
          val _tmpNextAttemptAt: String?
          if (_stmt.isNull(_columnIndexOfNextAttemptAt)) {
            _tmpNextAttemptAt = null
          } else {
            _tmpNextAttemptAt = _stmt.getText(_columnIndexOfNextAttemptAt)
          }
          val _tmpCreatedAt: String
          _tmpCreatedAt = _stmt.getText(_columnIndexOfCreatedAt)
          val _tmpUpdatedAt: String
          _tmpUpdatedAt = _stmt.getText(_columnIndexOfUpdatedAt)
          _item =
              RecordingOutboxItem(_tmpOwnerId,_tmpLocalId,_tmpServerRecordingId,_tmpFilePath,_tmpCategory,_tmpDurationSeconds,_tmpRecordedAt,_tmpTitle,_tmpContentType,_tmpFileSize,_tmpFileKey,_tmpState,_tmpAttemptCount,_tmpLastError,_tmpNextAttemptAt,_tmpCreatedAt,_tmpUpdatedAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun uploaded(ownerId: String): List<RecordingOutboxItem> {
    val _sql: String = "SELECT * FROM recording_outbox WHERE ownerId = ? AND state = 'uploaded'"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, ownerId)
        val _columnIndexOfOwnerId: Int = getColumnIndexOrThrow(_stmt, "ownerId")
        val _columnIndexOfLocalId: Int = getColumnIndexOrThrow(_stmt, "localId")
        val _columnIndexOfServerRecordingId: Int = getColumnIndexOrThrow(_stmt, "serverRecordingId")
        val _columnIndexOfFilePath: Int = getColumnIndexOrThrow(_stmt, "filePath")
        val _columnIndexOfCategory: Int = getColumnIndexOrThrow(_stmt, "category")
        val _columnIndexOfDurationSeconds: Int = getColumnIndexOrThrow(_stmt, "durationSeconds")
        val _columnIndexOfRecordedAt: Int = getColumnIndexOrThrow(_stmt, "recordedAt")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfContentType: Int = getColumnIndexOrThrow(_stmt, "contentType")
        val _columnIndexOfFileSize: Int = getColumnIndexOrThrow(_stmt, "fileSize")
        val _columnIndexOfFileKey: Int = getColumnIndexOrThrow(_stmt, "fileKey")
        val _columnIndexOfState: Int = getColumnIndexOrThrow(_stmt, "state")
        val _columnIndexOfAttemptCount: Int = getColumnIndexOrThrow(_stmt, "attemptCount")
        val _columnIndexOfLastError: Int = getColumnIndexOrThrow(_stmt, "lastError")
        val _columnIndexOfNextAttemptAt: Int = getColumnIndexOrThrow(_stmt, "nextAttemptAt")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _result: MutableList<RecordingOutboxItem> = mutableListOf()
        while (_stmt.step()) {
          val _item: RecordingOutboxItem
          val _tmpOwnerId: String
          _tmpOwnerId = _stmt.getText(_columnIndexOfOwnerId)
          val _tmpLocalId: String
          _tmpLocalId = _stmt.getText(_columnIndexOfLocalId)
          val _tmpServerRecordingId: String?
          if (_stmt.isNull(_columnIndexOfServerRecordingId)) {
            _tmpServerRecordingId = null
          } else {
            _tmpServerRecordingId = _stmt.getText(_columnIndexOfServerRecordingId)
          }
          val _tmpFilePath: String
          _tmpFilePath = _stmt.getText(_columnIndexOfFilePath)
          val _tmpCategory: String
          _tmpCategory = _stmt.getText(_columnIndexOfCategory)
          val _tmpDurationSeconds: Double?
          if (_stmt.isNull(_columnIndexOfDurationSeconds)) {
            _tmpDurationSeconds = null
          } else {
            _tmpDurationSeconds = _stmt.getDouble(_columnIndexOfDurationSeconds)
          }
          val _tmpRecordedAt: String?
          if (_stmt.isNull(_columnIndexOfRecordedAt)) {
            _tmpRecordedAt = null
          } else {
            _tmpRecordedAt = _stmt.getText(_columnIndexOfRecordedAt)
          }
          val _tmpTitle: String?
          if (_stmt.isNull(_columnIndexOfTitle)) {
            _tmpTitle = null
          } else {
            _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          }
          val _tmpContentType: String?
          if (_stmt.isNull(_columnIndexOfContentType)) {
            _tmpContentType = null
          } else {
            _tmpContentType = _stmt.getText(_columnIndexOfContentType)
          }
          val _tmpFileSize: Long?
          if (_stmt.isNull(_columnIndexOfFileSize)) {
            _tmpFileSize = null
          } else {
            _tmpFileSize = _stmt.getLong(_columnIndexOfFileSize)
          }
          val _tmpFileKey: String?
          if (_stmt.isNull(_columnIndexOfFileKey)) {
            _tmpFileKey = null
          } else {
            _tmpFileKey = _stmt.getText(_columnIndexOfFileKey)
          }
          val _tmpState: String
          _tmpState = _stmt.getText(_columnIndexOfState)
          val _tmpAttemptCount: Int
          _tmpAttemptCount = _stmt.getLong(_columnIndexOfAttemptCount).toInt()
          val _tmpLastError: String?
          if (_stmt.isNull(_columnIndexOfLastError)) {
            _tmpLastError = null
          } else {
            _tmpLastError = _stmt.getText(_columnIndexOfLastError)
          }
          val _tmpNextAttemptAt: String?
          if (_stmt.isNull(_columnIndexOfNextAttemptAt)) {
            _tmpNextAttemptAt = null
          } else {
            _tmpNextAttemptAt = _stmt.getText(_columnIndexOfNextAttemptAt)
          }
          val _tmpCreatedAt: String
          _tmpCreatedAt = _stmt.getText(_columnIndexOfCreatedAt)
          val _tmpUpdatedAt: String
          _tmpUpdatedAt = _stmt.getText(_columnIndexOfUpdatedAt)
          _item =
              RecordingOutboxItem(_tmpOwnerId,_tmpLocalId,_tmpServerRecordingId,_tmpFilePath,_tmpCategory,_tmpDurationSeconds,_tmpRecordedAt,_tmpTitle,_tmpContentType,_tmpFileSize,_tmpFileKey,_tmpState,_tmpAttemptCount,_tmpLastError,_tmpNextAttemptAt,_tmpCreatedAt,_tmpUpdatedAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun delete(ownerId: String, localId: String): Unit {
    val _sql: String = "DELETE FROM recording_outbox WHERE ownerId = ? AND localId = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, ownerId)
        _argIndex = 2
        _stmt.bindText(_argIndex, localId)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun deleteAll(ownerId: String): Unit {
    val _sql: String = "DELETE FROM recording_outbox WHERE ownerId = ?"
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

  public override suspend fun updateStateRaw(
    ownerId: String,
    localId: String,
    state: String,
    error: String?,
    now: String,
  ): Unit {
    val _sql: String = "UPDATE recording_outbox SET state = ?, lastError = ?, updatedAt = ? WHERE ownerId = ? AND localId = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, state)
        _argIndex = 2
        if (error == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindText(_argIndex, error)
        }
        _argIndex = 3
        _stmt.bindText(_argIndex, now)
        _argIndex = 4
        _stmt.bindText(_argIndex, ownerId)
        _argIndex = 5
        _stmt.bindText(_argIndex, localId)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun setServerInfoRaw(
    ownerId: String,
    localId: String,
    serverRecordingId: String,
    fileKey: String,
    state: String,
    now: String,
  ): Unit {
    val _sql: String = "UPDATE recording_outbox SET serverRecordingId = ?, fileKey = ?, state = ?, lastError = NULL, updatedAt = ? WHERE ownerId = ? AND localId = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        if (serverRecordingId == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindText(_argIndex, serverRecordingId)
        }
        _argIndex = 2
        if (fileKey == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindText(_argIndex, fileKey)
        }
        _argIndex = 3
        _stmt.bindText(_argIndex, state)
        _argIndex = 4
        _stmt.bindText(_argIndex, now)
        _argIndex = 5
        _stmt.bindText(_argIndex, ownerId)
        _argIndex = 6
        _stmt.bindText(_argIndex, localId)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
