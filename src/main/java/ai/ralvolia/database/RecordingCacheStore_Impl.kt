/*
 * Stores RecordingCacheItem objects as rows of the recording_cache table and reads them back, one
 * owner's items at a time. The init block builds two statement adapters once: a plain insert, and
 * an insert-then-update pair for upserts. Both bind the same eleven columns in the same 1-based
 * order. Every write gets its connection from performSuspending as a writable connection inside a
 * transaction, while all() runs read-only without one and maps each row by column name. replaceAll
 * runs the interface's own replaceAll body inside one transaction, so everything that body writes
 * commits or rolls back together.
 */
package ai.ralvolia.database

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.EntityUpsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performInTransactionSuspending
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass

@Suppress("ktlint")
public class RecordingCacheStore_Impl(
	__db: RoomDatabase,
) : RecordingCacheStore {
	/**
	 * Database handle shared by every method; each call passes it to performSuspending, which
	 * supplies the connection that the adapters and prepared statements run on.
	 */
	private val __db: RoomDatabase

	/**
	 * Used only by insertAll; built once in init and reused on every call.
	 */
	private val __insertAdapterOfRecordingCacheItem: EntityInsertAdapter<RecordingCacheItem>

	/**
	 * Used only by upsert; pairs an insert adapter with an update adapter that matches rows by
	 * ownerId and id.
	 */
	private val __upsertAdapterOfRecordingCacheItem: EntityUpsertAdapter<RecordingCacheItem>

	init {
		this.__db = __db
		this.__insertAdapterOfRecordingCacheItem =
			object : EntityInsertAdapter<RecordingCacheItem>() {
				// INSERT OR ABORT makes a row that breaks a uniqueness constraint throw instead of
				// overwriting, so insertAll never replaces an existing cached row.
				protected override fun createQuery(): String =
					"INSERT OR ABORT INTO `recording_cache` (`ownerId`,`id`,`title`,`durationSeconds`,`recordedAt`,`category`,`transcriptState`,`summaryState`,`fileUrl`,`raw`,`fetchedAt`) VALUES (?,?,?,?,?,?,?,?,?,?,?)"

				// Placeholder positions are 1-based and follow the column list in the query, so
				// the bind order here must match it exactly. ownerId and id are bound without a
				// null check because they are passed straight to bindText.
				protected override fun bind(
					statement: SQLiteStatement,
					entity: RecordingCacheItem,
				) {
					statement.bindText(1, entity.ownerId)
					statement.bindText(2, entity.id)
					// Each nullable field is bound as SQL NULL rather than as text, so a null
					// title reads back as null in all().
					val _tmpTitle: String? = entity.title
					if (_tmpTitle == null) {
						statement.bindNull(3)
					} else {
						statement.bindText(3, _tmpTitle)
					}
					// durationSeconds is the only numeric column; bound as a double, a value such
					// as 12.5 is stored as REAL and read back with getDouble.
					val _tmpDurationSeconds: Double? = entity.durationSeconds
					if (_tmpDurationSeconds == null) {
						statement.bindNull(4)
					} else {
						statement.bindDouble(4, _tmpDurationSeconds)
					}
					val _tmpRecordedAt: String? = entity.recordedAt
					if (_tmpRecordedAt == null) {
						statement.bindNull(5)
					} else {
						statement.bindText(5, _tmpRecordedAt)
					}
					val _tmpCategory: String? = entity.category
					if (_tmpCategory == null) {
						statement.bindNull(6)
					} else {
						statement.bindText(6, _tmpCategory)
					}
					val _tmpTranscriptState: String? = entity.transcriptState
					if (_tmpTranscriptState == null) {
						statement.bindNull(7)
					} else {
						statement.bindText(7, _tmpTranscriptState)
					}
					val _tmpSummaryState: String? = entity.summaryState
					if (_tmpSummaryState == null) {
						statement.bindNull(8)
					} else {
						statement.bindText(8, _tmpSummaryState)
					}
					val _tmpFileUrl: String? = entity.fileUrl
					if (_tmpFileUrl == null) {
						statement.bindNull(9)
					} else {
						statement.bindText(9, _tmpFileUrl)
					}
					val _tmpRaw: String? = entity.raw
					if (_tmpRaw == null) {
						statement.bindNull(10)
					} else {
						statement.bindText(10, _tmpRaw)
					}
					val _tmpFetchedAt: String? = entity.fetchedAt
					if (_tmpFetchedAt == null) {
						statement.bindNull(11)
					} else {
						statement.bindText(11, _tmpFetchedAt)
					}
				}
			}
		// The upsert adapter first runs the insert below. If that insert fails on a uniqueness
		// conflict, it runs the UPDATE instead, so upsert either adds a row or rewrites the
		// existing one.
		this.__upsertAdapterOfRecordingCacheItem = EntityUpsertAdapter<RecordingCacheItem>(object :
			EntityInsertAdapter<RecordingCacheItem>() {
			// There is no conflict clause here, so a clash surfaces as an error that the upsert
			// adapter turns into the update.
			protected override fun createQuery(): String =
				"INSERT INTO `recording_cache` (`ownerId`,`id`,`title`,`durationSeconds`,`recordedAt`,`category`,`transcriptState`,`summaryState`,`fileUrl`,`raw`,`fetchedAt`) VALUES (?,?,?,?,?,?,?,?,?,?,?)"

			protected override fun bind(statement: SQLiteStatement, entity: RecordingCacheItem) {
				statement.bindText(1, entity.ownerId)
				statement.bindText(2, entity.id)
				val _tmpTitle: String? = entity.title
				if (_tmpTitle == null) {
					statement.bindNull(3)
				} else {
					statement.bindText(3, _tmpTitle)
				}
				val _tmpDurationSeconds: Double? = entity.durationSeconds
				if (_tmpDurationSeconds == null) {
					statement.bindNull(4)
				} else {
					statement.bindDouble(4, _tmpDurationSeconds)
				}
				val _tmpRecordedAt: String? = entity.recordedAt
				if (_tmpRecordedAt == null) {
					statement.bindNull(5)
				} else {
					statement.bindText(5, _tmpRecordedAt)
				}
				val _tmpCategory: String? = entity.category
				if (_tmpCategory == null) {
					statement.bindNull(6)
				} else {
					statement.bindText(6, _tmpCategory)
				}
				val _tmpTranscriptState: String? = entity.transcriptState
				if (_tmpTranscriptState == null) {
					statement.bindNull(7)
				} else {
					statement.bindText(7, _tmpTranscriptState)
				}
				val _tmpSummaryState: String? = entity.summaryState
				if (_tmpSummaryState == null) {
					statement.bindNull(8)
				} else {
					statement.bindText(8, _tmpSummaryState)
				}
				val _tmpFileUrl: String? = entity.fileUrl
				if (_tmpFileUrl == null) {
					statement.bindNull(9)
				} else {
					statement.bindText(9, _tmpFileUrl)
				}
				val _tmpRaw: String? = entity.raw
				if (_tmpRaw == null) {
					statement.bindNull(10)
				} else {
					statement.bindText(10, _tmpRaw)
				}
				val _tmpFetchedAt: String? = entity.fetchedAt
				if (_tmpFetchedAt == null) {
					statement.bindNull(11)
				} else {
					statement.bindText(11, _tmpFetchedAt)
				}
			}
		}, object : EntityDeleteOrUpdateAdapter<RecordingCacheItem>() {
			// Every column is rewritten, including the two key columns, which get the same values
			// they are matched on.
			protected override fun createQuery(): String =
				"UPDATE `recording_cache` SET `ownerId` = ?,`id` = ?,`title` = ?,`durationSeconds` = ?,`recordedAt` = ?,`category` = ?,`transcriptState` = ?,`summaryState` = ?,`fileUrl` = ?,`raw` = ?,`fetchedAt` = ? WHERE `ownerId` = ? AND `id` = ?"

			protected override fun bind(statement: SQLiteStatement, entity: RecordingCacheItem) {
				statement.bindText(1, entity.ownerId)
				statement.bindText(2, entity.id)
				val _tmpTitle: String? = entity.title
				if (_tmpTitle == null) {
					statement.bindNull(3)
				} else {
					statement.bindText(3, _tmpTitle)
				}
				val _tmpDurationSeconds: Double? = entity.durationSeconds
				if (_tmpDurationSeconds == null) {
					statement.bindNull(4)
				} else {
					statement.bindDouble(4, _tmpDurationSeconds)
				}
				val _tmpRecordedAt: String? = entity.recordedAt
				if (_tmpRecordedAt == null) {
					statement.bindNull(5)
				} else {
					statement.bindText(5, _tmpRecordedAt)
				}
				val _tmpCategory: String? = entity.category
				if (_tmpCategory == null) {
					statement.bindNull(6)
				} else {
					statement.bindText(6, _tmpCategory)
				}
				val _tmpTranscriptState: String? = entity.transcriptState
				if (_tmpTranscriptState == null) {
					statement.bindNull(7)
				} else {
					statement.bindText(7, _tmpTranscriptState)
				}
				val _tmpSummaryState: String? = entity.summaryState
				if (_tmpSummaryState == null) {
					statement.bindNull(8)
				} else {
					statement.bindText(8, _tmpSummaryState)
				}
				val _tmpFileUrl: String? = entity.fileUrl
				if (_tmpFileUrl == null) {
					statement.bindNull(9)
				} else {
					statement.bindText(9, _tmpFileUrl)
				}
				val _tmpRaw: String? = entity.raw
				if (_tmpRaw == null) {
					statement.bindNull(10)
				} else {
					statement.bindText(10, _tmpRaw)
				}
				val _tmpFetchedAt: String? = entity.fetchedAt
				if (_tmpFetchedAt == null) {
					statement.bindNull(11)
				} else {
					statement.bindText(11, _tmpFetchedAt)
				}
				// Positions 12 and 13 fill the WHERE clause from the item itself, so the update
				// touches only the row with that exact pair; for example, an item with ownerId
				// "u1" and id "r7" changes only row ("u1", "r7").
				statement.bindText(12, entity.ownerId)
				statement.bindText(13, entity.id)
			}
		})
	}

	/**
	 * Inserts the whole list in one transaction, so a failing item rolls back the items already
	 * inserted by this call; an empty list writes nothing.
	 */
	@Suppress("UNCHECKED_CAST")
	public override suspend fun insertAll(items: List<RecordingCacheItem>): Unit =
		performSuspending(__db, false, true) { _connection ->
			__insertAdapterOfRecordingCacheItem.insert(_connection, items)
		}

	/**
	 * Wraps the interface's own replaceAll body in a single transaction.
	 */
	public override suspend fun replaceAll(items: List<RecordingCacheItem>, ownerId: String): Unit =
		performInTransactionSuspending(__db) {
			super@RecordingCacheStore_Impl.replaceAll(items, ownerId)
		}

	/**
	 * Runs the insert attempt and any fallback update as one transactional unit on a writable
	 * connection.
	 */
	@Suppress("UNCHECKED_CAST")
	public override suspend fun upsert(item: RecordingCacheItem): Unit =
		performSuspending(__db, false, true) { _connection ->
			__upsertAdapterOfRecordingCacheItem.upsert(_connection, item)
		}

	/**
	 * Returns the owner's items newest first by recordedAt; an owner with no rows gets an empty
	 * list.
	 */
	public override suspend fun all(ownerId: String): List<RecordingCacheItem> {
		// recordedAt is compared as text, not as a parsed time: under DESC, "9" comes before "10".
		// SQLite sorts NULL below any text, so items with a null recordedAt come last.
		val _sql: String = "SELECT * FROM recording_cache WHERE ownerId = ? ORDER BY recordedAt DESC"
		// The statement is closed in the finally block even when binding or mapping throws.
		return performSuspending(__db, true, false) { _connection ->
			val _stmt: SQLiteStatement = _connection.prepare(_sql)
			try {
				var _argIndex: Int = 1
				_stmt.bindText(_argIndex, ownerId)
				// Indexes are found by name because the query uses SELECT *, and
				// getColumnIndexOrThrow fails at once if any of the eleven columns is missing.
				val _columnIndexOfOwnerId: Int = getColumnIndexOrThrow(_stmt, "ownerId")
				val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
				val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
				val _columnIndexOfDurationSeconds: Int = getColumnIndexOrThrow(_stmt, "durationSeconds")
				val _columnIndexOfRecordedAt: Int = getColumnIndexOrThrow(_stmt, "recordedAt")
				val _columnIndexOfCategory: Int = getColumnIndexOrThrow(_stmt, "category")
				val _columnIndexOfTranscriptState: Int = getColumnIndexOrThrow(_stmt, "transcriptState")
				val _columnIndexOfSummaryState: Int = getColumnIndexOrThrow(_stmt, "summaryState")
				val _columnIndexOfFileUrl: Int = getColumnIndexOrThrow(_stmt, "fileUrl")
				val _columnIndexOfRaw: Int = getColumnIndexOrThrow(_stmt, "raw")
				val _columnIndexOfFetchedAt: Int = getColumnIndexOrThrow(_stmt, "fetchedAt")
				val _result: MutableList<RecordingCacheItem> = mutableListOf()
				// Each step() moves to the next row and returns false after the last one, so
				// exactly one item is built per matching row.
				while (_stmt.step()) {
					val _item: RecordingCacheItem
					val _tmpOwnerId: String
					// ownerId and id are read into non-null String locals without an isNull check,
					// unlike the nine nullable columns below.
					_tmpOwnerId = _stmt.getText(_columnIndexOfOwnerId)
					val _tmpId: String
					_tmpId = _stmt.getText(_columnIndexOfId)
					val _tmpTitle: String?
					if (_stmt.isNull(_columnIndexOfTitle)) {
						_tmpTitle = null
					} else {
						_tmpTitle = _stmt.getText(_columnIndexOfTitle)
					}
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
					val _tmpCategory: String?
					if (_stmt.isNull(_columnIndexOfCategory)) {
						_tmpCategory = null
					} else {
						_tmpCategory = _stmt.getText(_columnIndexOfCategory)
					}
					val _tmpTranscriptState: String?
					if (_stmt.isNull(_columnIndexOfTranscriptState)) {
						_tmpTranscriptState = null
					} else {
						_tmpTranscriptState = _stmt.getText(_columnIndexOfTranscriptState)
					}
					val _tmpSummaryState: String?
					if (_stmt.isNull(_columnIndexOfSummaryState)) {
						_tmpSummaryState = null
					} else {
						_tmpSummaryState = _stmt.getText(_columnIndexOfSummaryState)
					}
					val _tmpFileUrl: String?
					if (_stmt.isNull(_columnIndexOfFileUrl)) {
						_tmpFileUrl = null
					} else {
						_tmpFileUrl = _stmt.getText(_columnIndexOfFileUrl)
					}
					val _tmpRaw: String?
					if (_stmt.isNull(_columnIndexOfRaw)) {
						_tmpRaw = null
					} else {
						_tmpRaw = _stmt.getText(_columnIndexOfRaw)
					}
					val _tmpFetchedAt: String?
					if (_stmt.isNull(_columnIndexOfFetchedAt)) {
						_tmpFetchedAt = null
					} else {
						_tmpFetchedAt = _stmt.getText(_columnIndexOfFetchedAt)
					}
					// Arguments are positional and must follow RecordingCacheItem's parameter
					// order; swapping two String fields would still compile but would scramble the
					// data.
					_item = RecordingCacheItem(_tmpOwnerId,_tmpId,_tmpTitle,_tmpDurationSeconds,_tmpRecordedAt,_tmpCategory,_tmpTranscriptState,_tmpSummaryState,_tmpFileUrl,_tmpRaw,_tmpFetchedAt)
					_result.add(_item)
				}
				_result
			} finally {
				_stmt.close()
			}
		}
	}

	@Suppress("UNCHECKED_CAST")
	public override suspend fun deleteAll(ownerId: String): Unit = performSuspending(__db, false, true)
		{ _connection ->
		val _sql: String = "DELETE FROM recording_cache WHERE ownerId = ?"
		val _stmt: SQLiteStatement = _connection.prepare(_sql)
		try {
			var _argIndex: Int = 1
			_stmt.bindText(_argIndex, ownerId)
			// A single step() executes the DELETE; it yields no rows, so its result is ignored.
			_stmt.step()
		} finally {
			_stmt.close()
		}
	}

	public companion object {
		/**
		 * Empty because every column binds directly as text or a double.
		 */
		public fun getRequiredConverters(): List<KClass<*>> = emptyList()
	}
}
