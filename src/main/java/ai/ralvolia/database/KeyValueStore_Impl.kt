/*
 * Implements the key/value store over the given RoomDatabase. put upserts one ServiceConfigEntry
 * through a paired insert/update adapter, value reads a single column from one matching row, and
 * remove deletes by key. Each call runs its SQL through performSuspending: reads are read-only and
 * outside a transaction, while writes are writable and inside one. Every statement is prepared per
 * call and closed in a finally block, so it is released even when binding or stepping throws.
 */
package ai.ralvolia.database

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.EntityUpsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass

@Suppress("UNCHECKED_CAST", "LocalVariableName")
internal class KeyValueStore_Impl(
  private val __db: RoomDatabase,
) : KeyValueStore {
  /**
   * Room's upsert adapter tries the INSERT first and, when that hits a conflict on the key, runs
   * the UPDATE instead, so put replaces the value rather than adding a second row.
   */
  private val __upsertAdapterOfServiceConfigEntry: EntityUpsertAdapter<ServiceConfigEntry> = EntityUpsertAdapter<ServiceConfigEntry>(object : EntityInsertAdapter<ServiceConfigEntry>() {
    protected override fun createQuery(): String = "INSERT INTO `service_config` (`key`,`value`) VALUES (?,?)"

    protected override fun bind(statement: SQLiteStatement, entity: ServiceConfigEntry) {
      statement.bindText(1, entity.key)
      // A null value is stored as SQL NULL, which value later reads back as null.
      if (entity.value == null) {
        statement.bindNull(2)
      } else {
        statement.bindText(2, entity.value)
      }
    }
  }, object : EntityDeleteOrUpdateAdapter<ServiceConfigEntry>() {
    protected override fun createQuery(): String = "UPDATE `service_config` SET `key` = ?,`value` = ? WHERE `key` = ?"

    protected override fun bind(statement: SQLiteStatement, entity: ServiceConfigEntry) {
      statement.bindText(1, entity.key)
      if (entity.value == null) {
        statement.bindNull(2)
      } else {
        statement.bindText(2, entity.value)
      }
      // The third parameter is the WHERE key; the row's key is set to that same key, so only the
      // value column actually changes.
      statement.bindText(3, entity.key)
    }
  })

  /**
   * The flags are false for read-only and true for in-transaction, so the insert and its fallback
   * update run as one write.
   */
  public override suspend fun put(entry: ServiceConfigEntry): Unit = performSuspending(__db, false, true) { _connection ->
    __upsertAdapterOfServiceConfigEntry.upsert(_connection, entry)
  }

  public override suspend fun value(key: String): String? {
    val _sql: String = "SELECT value FROM service_config WHERE `key` = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, key)
        val _result: String?
        if (_stmt.step()) {
          if (_stmt.isNull(0)) {
            _result = null
          } else {
            _result = _stmt.getText(0)
          }
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun remove(key: String): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "DELETE FROM service_config WHERE `key` = ?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, key)
      // One step executes the delete; a key with no row simply affects nothing.
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
