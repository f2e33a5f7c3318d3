/*
 * Creates, checks and tracks a seven-table SQLite schema, and hands out one store object for each
 * group of tables. When a connection opens, the open delegate either builds every table and index
 * through createAllTables, or compares the live schema with expected TableInfo descriptions in
 * onValidateSchema and stops at the first mismatch. The create, drop, validate, tracker and clear
 * paths each name the same seven tables, so a new table must be added to every one of those lists.
 * The accessors at the end return cached store instances, each built with this database as its
 * argument.
 */
package ai.ralvolia.database

import androidx.room.InvalidationTracker
import androidx.room.RoomDatabase
import androidx.room.RoomOpenDelegate
import androidx.room.migration.AutoMigrationSpec
import androidx.room.migration.Migration
import androidx.room.util.dropFtsSyncTriggers
import androidx.room.util.TableInfo
import androidx.room.util.TableInfo.Companion.read
import androidx.sqlite.execSQL
import androidx.sqlite.SQLiteConnection
import kotlin.reflect.KClass

@Suppress(names = ["CAST_NEVER_SUCCEEDS", "UNCHECKED_CAST", "ClassName", "REDUNDANT_PROJECTION",
    "RemoveRedundantQualifierName"])
/**
 * Implements the abstract accessors of RalvoliaDatabase. Every store it returns is built on this
 * same instance, so all of them share its connections and its invalidation tracker.
 */
public class RalvoliaDatabase_Impl : RalvoliaDatabase() {
  /**
   * Each store field uses Kotlin's default lazy, which is synchronized. The store is therefore
   * built once, on the first accessor call, even when threads race, and later calls get that same
   * object.
   */
  private val _memoDao: Lazy<MemoDao> = lazy {
    MemoDao_Impl(this)
  }

  private val _ideaDao: Lazy<IdeaDao> = lazy {
    IdeaDao_Impl(this)
  }

  private val _recordingOutboxStore: Lazy<RecordingOutboxStore> = lazy {
    RecordingOutboxStore_Impl(this)
  }

  private val _recordingCacheStore: Lazy<RecordingCacheStore> = lazy {
    RecordingCacheStore_Impl(this)
  }

  private val _feedbackQueueStore: Lazy<FeedbackQueueStore> = lazy {
    FeedbackQueueStore_Impl(this)
  }

  private val _productivityCache: Lazy<ProductivityCache> = lazy {
    ProductivityCache_Impl(this)
  }

  private val _keyValueStore: Lazy<KeyValueStore> = lazy {
    KeyValueStore_Impl(this)
  }

  /**
   * Supplies the delegate that drives the create, open, migrate and validate steps. It captures
   * nothing but this database, and each call builds a new delegate object.
   */
  protected override fun createOpenDelegate(): RoomOpenDelegate {
    // Schema version 1 with identity hashes. The first string must equal the value written into
    // room_master_table in createAllTables, because Room compares the stored hash with it on later
    // opens to detect a changed schema.
    val _openDelegate: RoomOpenDelegate = object : RoomOpenDelegate(1,
        "4e6aa9d6dc5265bb8eb051053363be07", "d152def910aa9f90802fb29be6db1915") {
      // Builds every table and index. IF NOT EXISTS keeps a statement from failing when the object
      // is already present, for example after dropAllTables has left room_master_table behind.
      public override fun createAllTables(connection: SQLiteConnection) {
        // Memo rows are keyed by the pair (ownerId, localId), so the same localId may appear under
        // different owners. The flags done, priority, dirty and deleted default to 0, so inserts
        // that leave them out still satisfy NOT NULL.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `memo` (`ownerId` TEXT NOT NULL, `localId` TEXT NOT NULL, `serverId` TEXT, `title` TEXT NOT NULL, `content` TEXT NOT NULL, `date` TEXT, `done` INTEGER NOT NULL DEFAULT 0, `priority` INTEGER NOT NULL DEFAULT 0, `dirty` INTEGER NOT NULL DEFAULT 0, `deleted` INTEGER NOT NULL DEFAULT 0, `syncState` TEXT, `updatedAt` TEXT, `lastSyncedAt` TEXT, PRIMARY KEY(`ownerId`, `localId`))")
        // The index leads with ownerId, so it serves lookups that filter by owner and then range
        // or order by updatedAt. The validator expects exactly this name and column order.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `memo_on_ownerId_updatedAt` ON `memo` (`ownerId`, `updatedAt`)")
        // Has the memo columns without done and priority. localId is declared first here, but the
        // primary key still lists ownerId first, which is why validation gives ownerId position 1
        // and localId position 2.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `idea` (`localId` TEXT NOT NULL, `ownerId` TEXT NOT NULL, `serverId` TEXT, `title` TEXT NOT NULL, `content` TEXT NOT NULL, `date` TEXT, `dirty` INTEGER NOT NULL DEFAULT 0, `deleted` INTEGER NOT NULL DEFAULT 0, `syncState` TEXT, `updatedAt` TEXT, `lastSyncedAt` TEXT, PRIMARY KEY(`ownerId`, `localId`))")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `idea_on_ownerId_updatedAt` ON `idea` (`ownerId`, `updatedAt`)")
        // createdAt and updatedAt are NOT NULL with no default, so every insert must supply them.
        // category, state and attemptCount fall back to 'voice_note', 'recorded' and 0.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `recording_outbox` (`ownerId` TEXT NOT NULL, `localId` TEXT NOT NULL, `serverRecordingId` TEXT, `filePath` TEXT NOT NULL, `category` TEXT NOT NULL DEFAULT 'voice_note', `durationSeconds` REAL, `recordedAt` TEXT, `title` TEXT, `contentType` TEXT, `fileSize` INTEGER, `fileKey` TEXT, `state` TEXT NOT NULL DEFAULT 'recorded', `attemptCount` INTEGER NOT NULL DEFAULT 0, `lastError` TEXT, `nextAttemptAt` TEXT, `createdAt` TEXT NOT NULL, `updatedAt` TEXT NOT NULL, PRIMARY KEY(`ownerId`, `localId`))")
        // An index on (ownerId, state, createdAt) lets a lookup by owner and state return rows in
        // creation order without a separate sort.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `recording_outbox_on_ownerId_state_createdAt` ON `recording_outbox` (`ownerId`, `state`, `createdAt`)")
        // The second key column here is id, not localId, and every column outside the key is
        // nullable.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `recording_cache` (`ownerId` TEXT NOT NULL, `id` TEXT NOT NULL, `title` TEXT, `durationSeconds` REAL, `recordedAt` TEXT, `category` TEXT, `transcriptState` TEXT, `summaryState` TEXT, `fileUrl` TEXT, `raw` TEXT, `fetchedAt` TEXT, PRIMARY KEY(`ownerId`, `id`))")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `recording_cache_on_ownerId_recordedAt` ON `recording_cache` (`ownerId`, `recordedAt`)")
        // This table spells its columns ownerID and clientReportID with a capital ID. It stores
        // nextAttemptAt as REAL with default 0, while recording_outbox stores it as TEXT, so
        // queries on each table must use its own spelling and type. It has no secondary index.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `feedback_outbox` (`ownerID` TEXT NOT NULL, `clientReportID` TEXT NOT NULL, `payloadFilename` TEXT NOT NULL, `state` TEXT NOT NULL, `attempts` INTEGER NOT NULL DEFAULT 0, `nextAttemptAt` REAL NOT NULL DEFAULT 0, `createdAt` TEXT NOT NULL, `errorCode` TEXT, PRIMARY KEY(`ownerID`, `clientReportID`))")
        // Holds one row per (ownerId, kind), so writing the same kind again for an owner conflicts
        // on the key unless the write replaces or updates the row.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `productivity_cache` (`ownerId` TEXT NOT NULL, `kind` TEXT NOT NULL, `payload` TEXT NOT NULL, `updatedAt` TEXT NOT NULL, PRIMARY KEY(`ownerId`, `kind`))")
        // service_config is keyed by key alone, with no owner column, so its rows are not split by
        // owner. value may be null.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `service_config` (`key` TEXT NOT NULL, `value` TEXT, PRIMARY KEY(`key`))")
        // room_master_table holds the identity hash Room checks on each open. The insert uses a
        // fixed id with INSERT OR REPLACE, so running it again overwrites the one row instead of
        // adding a second.
        connection.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
        connection.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '4e6aa9d6dc5265bb8eb051053363be07')")
      }

      // Drops the seven entity tables, and SQLite drops their indexes with them. room_master_table
      // stays, so a following createAllTables overwrites its hash row instead of adding one.
      public override fun dropAllTables(connection: SQLiteConnection) {
        connection.execSQL("DROP TABLE IF EXISTS `memo`")
        connection.execSQL("DROP TABLE IF EXISTS `idea`")
        connection.execSQL("DROP TABLE IF EXISTS `recording_outbox`")
        connection.execSQL("DROP TABLE IF EXISTS `recording_cache`")
        connection.execSQL("DROP TABLE IF EXISTS `feedback_outbox`")
        connection.execSQL("DROP TABLE IF EXISTS `productivity_cache`")
        connection.execSQL("DROP TABLE IF EXISTS `service_config`")
      }

      // Attaches the invalidation tracker to each opened connection. Without it, writes through
      // the stores would not notify observers of the tracked tables.
      public override fun onOpen(connection: SQLiteConnection) {
        internalInitInvalidationTracker(connection)
      }

      // Removes FTS sync triggers before any migration runs. No table in this schema is FTS, which
      // matches the empty shadow-table map given to the tracker.
      public override fun onPreMigrate(connection: SQLiteConnection) {
        dropFtsSyncTriggers(connection)
      }

      // Left empty because createAllTables already does all the work of creation.
      public override fun onCreate(connection: SQLiteConnection) {
      }

      // Left empty because no work follows a migration for this schema.
      public override fun onPostMigrate(connection: SQLiteConnection) {
      }

      // For each table in turn it builds the expected description, reads the live one and compares
      // the two. On the first mismatch it returns a failed result naming the table and its record
      // class along with both descriptions. It returns success only after all seven tables match.
      public override fun onValidateSchema(connection: SQLiteConnection):
          RoomOpenDelegate.ValidationResult {
        val _columnsMemo: MutableMap<String, TableInfo.Column> = mutableMapOf()
        // The Column arguments are name, type affinity, NOT NULL, primary key position and default
        // value. Positions 1 and 2 follow PRIMARY KEY(ownerId, localId), and 0 marks a column
        // outside the key.
        _columnsMemo.put("ownerId", TableInfo.Column("ownerId", "TEXT", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsMemo.put("localId", TableInfo.Column("localId", "TEXT", true, 2, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsMemo.put("serverId", TableInfo.Column("serverId", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsMemo.put("title", TableInfo.Column("title", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsMemo.put("content", TableInfo.Column("content", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsMemo.put("date", TableInfo.Column("date", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        // The expected default "0" must agree with DEFAULT 0 in createAllTables. If a default
        // changes in one place but not the other, the column comparison can fail.
        _columnsMemo.put("done", TableInfo.Column("done", "INTEGER", true, 0, "0",
            TableInfo.CREATED_FROM_ENTITY))
        _columnsMemo.put("priority", TableInfo.Column("priority", "INTEGER", true, 0, "0",
            TableInfo.CREATED_FROM_ENTITY))
        _columnsMemo.put("dirty", TableInfo.Column("dirty", "INTEGER", true, 0, "0",
            TableInfo.CREATED_FROM_ENTITY))
        _columnsMemo.put("deleted", TableInfo.Column("deleted", "INTEGER", true, 0, "0",
            TableInfo.CREATED_FROM_ENTITY))
        _columnsMemo.put("syncState", TableInfo.Column("syncState", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsMemo.put("updatedAt", TableInfo.Column("updatedAt", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsMemo.put("lastSyncedAt", TableInfo.Column("lastSyncedAt", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        // Stays empty because no table here declares foreign keys. The live table must have none
        // either for the descriptions to be equal.
        val _foreignKeysMemo: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesMemo: MutableSet<TableInfo.Index> = mutableSetOf()
        // Must mirror the CREATE INDEX statement: same name, not unique, columns ownerId then
        // updatedAt, both ascending.
        _indicesMemo.add(TableInfo.Index("memo_on_ownerId_updatedAt", false, listOf("ownerId",
            "updatedAt"), listOf("ASC", "ASC")))
        val _infoMemo: TableInfo = TableInfo("memo", _columnsMemo, _foreignKeysMemo, _indicesMemo)
        // Reads the live table's columns, foreign keys and indices through this same connection,
        // so the result reflects the database file actually opened.
        val _existingMemo: TableInfo = read(connection, "memo")
        // The message gives the table, its record class, then the Expected and Found descriptions.
        // Comparing the two shows which column, default or index differs from the DDL.
        if (!_infoMemo.equals(_existingMemo)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |memo(ai.ralvolia.database.MemoRecord).
              | Expected:
              |""".trimMargin() + _infoMemo + """
              |
              | Found:
              |""".trimMargin() + _existingMemo)
        }
        val _columnsIdea: MutableMap<String, TableInfo.Column> = mutableMapOf()
        // localId is entered first, matching the idea DDL, but its key position is still 2. Entry
        // order in the map does not affect the comparison; the key positions do.
        _columnsIdea.put("localId", TableInfo.Column("localId", "TEXT", true, 2, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsIdea.put("ownerId", TableInfo.Column("ownerId", "TEXT", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsIdea.put("serverId", TableInfo.Column("serverId", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsIdea.put("title", TableInfo.Column("title", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsIdea.put("content", TableInfo.Column("content", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsIdea.put("date", TableInfo.Column("date", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsIdea.put("dirty", TableInfo.Column("dirty", "INTEGER", true, 0, "0",
            TableInfo.CREATED_FROM_ENTITY))
        _columnsIdea.put("deleted", TableInfo.Column("deleted", "INTEGER", true, 0, "0",
            TableInfo.CREATED_FROM_ENTITY))
        _columnsIdea.put("syncState", TableInfo.Column("syncState", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsIdea.put("updatedAt", TableInfo.Column("updatedAt", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsIdea.put("lastSyncedAt", TableInfo.Column("lastSyncedAt", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysIdea: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesIdea: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesIdea.add(TableInfo.Index("idea_on_ownerId_updatedAt", false, listOf("ownerId",
            "updatedAt"), listOf("ASC", "ASC")))
        val _infoIdea: TableInfo = TableInfo("idea", _columnsIdea, _foreignKeysIdea, _indicesIdea)
        val _existingIdea: TableInfo = read(connection, "idea")
        if (!_infoIdea.equals(_existingIdea)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |idea(ai.ralvolia.database.IdeaRecord).
              | Expected:
              |""".trimMargin() + _infoIdea + """
              |
              | Found:
              |""".trimMargin() + _existingIdea)
        }
        val _columnsRecordingOutbox: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsRecordingOutbox.put("ownerId", TableInfo.Column("ownerId", "TEXT", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsRecordingOutbox.put("localId", TableInfo.Column("localId", "TEXT", true, 2, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsRecordingOutbox.put("serverRecordingId", TableInfo.Column("serverRecordingId",
            "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRecordingOutbox.put("filePath", TableInfo.Column("filePath", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        // Text defaults keep their SQL quotes, as in 'voice_note', so they match the literal
        // written in the CREATE TABLE statement.
        _columnsRecordingOutbox.put("category", TableInfo.Column("category", "TEXT", true, 0,
            "'voice_note'", TableInfo.CREATED_FROM_ENTITY))
        _columnsRecordingOutbox.put("durationSeconds", TableInfo.Column("durationSeconds", "REAL",
            false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRecordingOutbox.put("recordedAt", TableInfo.Column("recordedAt", "TEXT", false, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRecordingOutbox.put("title", TableInfo.Column("title", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsRecordingOutbox.put("contentType", TableInfo.Column("contentType", "TEXT", false, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRecordingOutbox.put("fileSize", TableInfo.Column("fileSize", "INTEGER", false, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRecordingOutbox.put("fileKey", TableInfo.Column("fileKey", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsRecordingOutbox.put("state", TableInfo.Column("state", "TEXT", true, 0, "'recorded'",
            TableInfo.CREATED_FROM_ENTITY))
        _columnsRecordingOutbox.put("attemptCount", TableInfo.Column("attemptCount", "INTEGER", true,
            0, "0", TableInfo.CREATED_FROM_ENTITY))
        _columnsRecordingOutbox.put("lastError", TableInfo.Column("lastError", "TEXT", false, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRecordingOutbox.put("nextAttemptAt", TableInfo.Column("nextAttemptAt", "TEXT", false,
            0, null, TableInfo.CREATED_FROM_ENTITY))
        // Here createdAt is NOT NULL, while the timestamp columns of memo and idea are nullable.
        // The NOT NULL flag must follow each table's own DDL.
        _columnsRecordingOutbox.put("createdAt", TableInfo.Column("createdAt", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsRecordingOutbox.put("updatedAt", TableInfo.Column("updatedAt", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysRecordingOutbox: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesRecordingOutbox: MutableSet<TableInfo.Index> = mutableSetOf()
        // Lists three ascending columns in the same order as the CREATE INDEX. Reordering them in
        // either place makes validation fail.
        _indicesRecordingOutbox.add(TableInfo.Index("recording_outbox_on_ownerId_state_createdAt",
            false, listOf("ownerId", "state", "createdAt"), listOf("ASC", "ASC", "ASC")))
        val _infoRecordingOutbox: TableInfo = TableInfo("recording_outbox", _columnsRecordingOutbox,
            _foreignKeysRecordingOutbox, _indicesRecordingOutbox)
        val _existingRecordingOutbox: TableInfo = read(connection, "recording_outbox")
        if (!_infoRecordingOutbox.equals(_existingRecordingOutbox)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |recording_outbox(ai.ralvolia.database.RecordingOutboxItem).
              | Expected:
              |""".trimMargin() + _infoRecordingOutbox + """
              |
              | Found:
              |""".trimMargin() + _existingRecordingOutbox)
        }
        val _columnsRecordingCache: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsRecordingCache.put("ownerId", TableInfo.Column("ownerId", "TEXT", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        // The key column is named id at position 2, unlike the localId used by the other
        // owner-keyed tables.
        _columnsRecordingCache.put("id", TableInfo.Column("id", "TEXT", true, 2, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsRecordingCache.put("title", TableInfo.Column("title", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsRecordingCache.put("durationSeconds", TableInfo.Column("durationSeconds", "REAL",
            false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRecordingCache.put("recordedAt", TableInfo.Column("recordedAt", "TEXT", false, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRecordingCache.put("category", TableInfo.Column("category", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsRecordingCache.put("transcriptState", TableInfo.Column("transcriptState", "TEXT",
            false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRecordingCache.put("summaryState", TableInfo.Column("summaryState", "TEXT", false, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRecordingCache.put("fileUrl", TableInfo.Column("fileUrl", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsRecordingCache.put("raw", TableInfo.Column("raw", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsRecordingCache.put("fetchedAt", TableInfo.Column("fetchedAt", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysRecordingCache: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesRecordingCache: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesRecordingCache.add(TableInfo.Index("recording_cache_on_ownerId_recordedAt", false,
            listOf("ownerId", "recordedAt"), listOf("ASC", "ASC")))
        val _infoRecordingCache: TableInfo = TableInfo("recording_cache", _columnsRecordingCache,
            _foreignKeysRecordingCache, _indicesRecordingCache)
        val _existingRecordingCache: TableInfo = read(connection, "recording_cache")
        if (!_infoRecordingCache.equals(_existingRecordingCache)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |recording_cache(ai.ralvolia.database.RecordingCacheItem).
              | Expected:
              |""".trimMargin() + _infoRecordingCache + """
              |
              | Found:
              |""".trimMargin() + _existingRecordingCache)
        }
        val _columnsFeedbackOutbox: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsFeedbackOutbox.put("ownerID", TableInfo.Column("ownerID", "TEXT", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsFeedbackOutbox.put("clientReportID", TableInfo.Column("clientReportID", "TEXT", true,
            2, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsFeedbackOutbox.put("payloadFilename", TableInfo.Column("payloadFilename", "TEXT",
            true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsFeedbackOutbox.put("state", TableInfo.Column("state", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsFeedbackOutbox.put("attempts", TableInfo.Column("attempts", "INTEGER", true, 0, "0",
            TableInfo.CREATED_FROM_ENTITY))
        // Declared REAL with default "0", matching the feedback_outbox DDL. Changing the type
        // affinity in either place makes validation fail.
        _columnsFeedbackOutbox.put("nextAttemptAt", TableInfo.Column("nextAttemptAt", "REAL", true, 0,
            "0", TableInfo.CREATED_FROM_ENTITY))
        _columnsFeedbackOutbox.put("createdAt", TableInfo.Column("createdAt", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsFeedbackOutbox.put("errorCode", TableInfo.Column("errorCode", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysFeedbackOutbox: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        // Empty because feedback_outbox has no secondary index. An index added to the table but
        // not listed here breaks equality.
        val _indicesFeedbackOutbox: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoFeedbackOutbox: TableInfo = TableInfo("feedback_outbox", _columnsFeedbackOutbox,
            _foreignKeysFeedbackOutbox, _indicesFeedbackOutbox)
        val _existingFeedbackOutbox: TableInfo = read(connection, "feedback_outbox")
        if (!_infoFeedbackOutbox.equals(_existingFeedbackOutbox)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |feedback_outbox(ai.ralvolia.database.FeedbackQueueItem).
              | Expected:
              |""".trimMargin() + _infoFeedbackOutbox + """
              |
              | Found:
              |""".trimMargin() + _existingFeedbackOutbox)
        }
        val _columnsProductivityCache: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsProductivityCache.put("ownerId", TableInfo.Column("ownerId", "TEXT", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsProductivityCache.put("kind", TableInfo.Column("kind", "TEXT", true, 2, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsProductivityCache.put("payload", TableInfo.Column("payload", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsProductivityCache.put("updatedAt", TableInfo.Column("updatedAt", "TEXT", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysProductivityCache: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        // Empty for the same reason: productivity_cache has only its composite primary key.
        val _indicesProductivityCache: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoProductivityCache: TableInfo = TableInfo("productivity_cache",
            _columnsProductivityCache, _foreignKeysProductivityCache, _indicesProductivityCache)
        val _existingProductivityCache: TableInfo = read(connection, "productivity_cache")
        if (!_infoProductivityCache.equals(_existingProductivityCache)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |productivity_cache(ai.ralvolia.database.ProductivityCacheEntry).
              | Expected:
              |""".trimMargin() + _infoProductivityCache + """
              |
              | Found:
              |""".trimMargin() + _existingProductivityCache)
        }
        val _columnsServiceConfig: MutableMap<String, TableInfo.Column> = mutableMapOf()
        // key is the only primary key column, so it alone has position 1.
        _columnsServiceConfig.put("key", TableInfo.Column("key", "TEXT", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsServiceConfig.put("value", TableInfo.Column("value", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysServiceConfig: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesServiceConfig: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoServiceConfig: TableInfo = TableInfo("service_config", _columnsServiceConfig,
            _foreignKeysServiceConfig, _indicesServiceConfig)
        val _existingServiceConfig: TableInfo = read(connection, "service_config")
        if (!_infoServiceConfig.equals(_existingServiceConfig)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |service_config(ai.ralvolia.database.ServiceConfigEntry).
              | Expected:
              |""".trimMargin() + _infoServiceConfig + """
              |
              | Found:
              |""".trimMargin() + _existingServiceConfig)
        }
        // Reached only when all seven tables have matched.
        return RoomOpenDelegate.ValidationResult(true, null)
      }
    }
    return _openDelegate
  }

  /**
   * Registers the seven tables for change tracking with empty shadow-table and view maps, since
   * the schema has no FTS tables or views. A table left out of this list would not notify
   * observers when it changes.
   */
  protected override fun createInvalidationTracker(): InvalidationTracker {
    val _shadowTablesMap: MutableMap<String, String> = mutableMapOf()
    val _viewTables: MutableMap<String, Set<String>> = mutableMapOf()
    return InvalidationTracker(this, _shadowTablesMap, _viewTables, "memo", "idea", "recording_outbox",
        "recording_cache", "feedback_outbox", "productivity_cache", "service_config")
  }

  /**
   * Deletes the rows of the same seven tables named in dropAllTables and in the tracker. The
   * tables themselves and room_master_table stay in place.
   */
  public override fun clearAllTables() {
    super.performClear(false, "memo", "idea", "recording_outbox", "recording_cache", "feedback_outbox",
        "productivity_cache", "service_config")
  }

  /**
   * Maps each store interface to the converter classes its implementation reports, so Room can
   * check that the database builder supplies every one of them.
   */
  protected override fun getRequiredTypeConverterClasses(): Map<KClass<*>, List<KClass<*>>> {
    val _typeConvertersMap: MutableMap<KClass<*>, List<KClass<*>>> = mutableMapOf()
    _typeConvertersMap.put(MemoDao::class, MemoDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(IdeaDao::class, IdeaDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(RecordingOutboxStore::class,
        RecordingOutboxStore_Impl.getRequiredConverters())
    _typeConvertersMap.put(RecordingCacheStore::class,
        RecordingCacheStore_Impl.getRequiredConverters())
    _typeConvertersMap.put(FeedbackQueueStore::class,
        FeedbackQueueStore_Impl.getRequiredConverters())
    _typeConvertersMap.put(ProductivityCache::class,
        ProductivityCache_Impl.getRequiredConverters())
    _typeConvertersMap.put(KeyValueStore::class, KeyValueStore_Impl.getRequiredConverters())
    return _typeConvertersMap
  }

  /**
   * Returns an empty set because the schema has no auto-migration specs.
   */
  public override fun getRequiredAutoMigrationSpecClasses(): Set<KClass<out AutoMigrationSpec>> {
    val _autoMigrationSpecsSet: MutableSet<KClass<out AutoMigrationSpec>> = mutableSetOf()
    return _autoMigrationSpecsSet
  }

  /**
   * Returns an empty list: at version 1 there is no earlier schema to migrate from automatically.
   */
  public override
      fun createAutoMigrations(autoMigrationSpecs: Map<KClass<out AutoMigrationSpec>, AutoMigrationSpec>):
      List<Migration> {
    val _autoMigrations: MutableList<Migration> = mutableListOf()
    return _autoMigrations
  }

  /**
   * Each of the seven accessors returns the instance held by its lazy field, and the first call
   * builds it.
   */
  public override fun memoDao(): MemoDao = _memoDao.value

  public override fun ideaDao(): IdeaDao = _ideaDao.value

  public override fun recordingOutboxStore(): RecordingOutboxStore = _recordingOutboxStore.value

  public override fun recordingCacheStore(): RecordingCacheStore = _recordingCacheStore.value

  public override fun feedbackQueueStore(): FeedbackQueueStore = _feedbackQueueStore.value

  public override fun productivityCache(): ProductivityCache = _productivityCache.value

  public override fun keyValueStore(): KeyValueStore = _keyValueStore.value
}
