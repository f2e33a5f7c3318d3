/*
 * Stores and reads productivity cache rows through Room. put upserts a whole entry, get looks up
 * one row by owner and kind, and delete clears every row of one owner. Writes run on a writable
 * connection inside a transaction, while get runs on a read-only connection without one. put
 * rewrites an existing row instead of adding one only when its insert hits a uniqueness conflict.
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

@Suppress("UNCHECKED_CAST", "LocalVariableName", "REDUNDANT_PROJECTION")
public class ProductivityCache_Impl(
  private val db: RoomDatabase,
) : ProductivityCache {
  /**
   * Room's upsert first tries the INSERT below and falls back to the UPDATE only when the insert
   * fails on a uniqueness conflict.
   */
  private val upsertAdapterOfProductivityCacheEntry: EntityUpsertAdapter<ProductivityCacheEntry> =
      EntityUpsertAdapter<ProductivityCacheEntry>(object : EntityInsertAdapter<ProductivityCacheEntry>() {
    protected override fun createQuery(): String =
        "INSERT INTO `productivity_cache` (`ownerId`,`kind`,`payload`,`updatedAt`) VALUES (?,?,?,?)"

    protected override fun bind(statement: SQLiteStatement, entity: ProductivityCacheEntry) {
      statement.bindText(1, entity.ownerId)
      statement.bindText(2, entity.kind)
      statement.bindText(3, entity.payload)
      statement.bindText(4, entity.updatedAt)
    }
  }, object : EntityDeleteOrUpdateAdapter<ProductivityCacheEntry>() {
    protected override fun createQuery(): String =
        "UPDATE `productivity_cache` SET `ownerId` = ?,`kind` = ?,`payload` = ?,`updatedAt` = ? WHERE `ownerId` = ? AND `kind` = ?"

    protected override fun bind(statement: SQLiteStatement, entity: ProductivityCacheEntry) {
      statement.bindText(1, entity.ownerId)
      statement.bindText(2, entity.kind)
      statement.bindText(3, entity.payload)
      statement.bindText(4, entity.updatedAt)
      // Slots 5 and 6 fill the WHERE clause with the entity's own ownerId and kind, so the update
      // targets the row with the same pair and leaves those key columns unchanged.
      statement.bindText(5, entity.ownerId)
      statement.bindText(6, entity.kind)
    }
  })

  /**
   * The flags mean writable (not read-only) and inside a transaction, so a failed upsert leaves no
   * partial change.
   */
  public override suspend fun put(entry: ProductivityCacheEntry): Unit = performSuspending(db, false, true) { _connection ->
    upsertAdapterOfProductivityCacheEntry.upsert(_connection, entry)
  }

  public override suspend fun set(
    ownerId: String,
    kind: String,
    payload: String,
  ): Unit {
    // Delegates to the default body declared on ProductivityCache.
    super@ProductivityCache_Impl.set(ownerId, kind, payload)
  }

  public override suspend fun get(ownerId: String, kind: String): ProductivityCacheEntry? {
    val _sql: String = "SELECT * FROM productivity_cache WHERE ownerId = ? AND kind = ?"
    // Read-only and outside a transaction, since this runs a single SELECT.
    return performSuspending(db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, ownerId)
        _argIndex = 2
        _stmt.bindText(_argIndex, kind)
        // Columns are resolved by name because SELECT * fixes no column order.
        val _columnIndexOfOwnerId: Int = getColumnIndexOrThrow(_stmt, "ownerId")
        val _columnIndexOfKind: Int = getColumnIndexOrThrow(_stmt, "kind")
        val _columnIndexOfPayload: Int = getColumnIndexOrThrow(_stmt, "payload")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _result: ProductivityCacheEntry?
        if (_stmt.step()) {
          val _tmpOwnerId: String
          _tmpOwnerId = _stmt.getText(_columnIndexOfOwnerId)
          val _tmpKind: String
          _tmpKind = _stmt.getText(_columnIndexOfKind)
          val _tmpPayload: String
          _tmpPayload = _stmt.getText(_columnIndexOfPayload)
          val _tmpUpdatedAt: String
          _tmpUpdatedAt = _stmt.getText(_columnIndexOfUpdatedAt)
          _result = ProductivityCacheEntry(_tmpOwnerId,_tmpKind,_tmpPayload,_tmpUpdatedAt)
        } else {
          _result = null
        }
        _result
      } finally {
        // Runs on both the return and the exception path, so the statement is always released.
        _stmt.close()
      }
    }
  }

  public override suspend fun delete(ownerId: String): Unit {
    val _sql: String = "DELETE FROM productivity_cache WHERE ownerId = ?"
    return performSuspending(db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, ownerId)
        // One step runs the DELETE; matching zero rows is not an error.
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public companion object {
    /**
     * Every column is plain text, so no type converters are needed.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
