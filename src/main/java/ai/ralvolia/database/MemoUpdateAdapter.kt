/*
 * Rewrites every column of an existing memo row from a MemoRecord, finding the row by its ownerId
 * and localId. bind fills the thirteen SET values first and then the two WHERE values, in the
 * order the SQL names them.
 */
package ai.ralvolia.database

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.sqlite.SQLiteStatement

public class MemoUpdateAdapter : EntityDeleteOrUpdateAdapter<MemoRecord>() {
  protected override fun createQuery(): String =
      "UPDATE `memo` SET `ownerId` = ?,`localId` = ?,`serverId` = ?,`title` = ?,`content` = ?,`date` = ?,`done` = ?,`priority` = ?,`dirty` = ?,`deleted` = ?,`syncState` = ?,`updatedAt` = ?,`lastSyncedAt` = ? WHERE `ownerId` = ? AND `localId` = ?"

  /**
   * Indexes 1 to 13 follow the SET list. As in the insert adapters, nulls become SQL NULL and
   * booleans become 1 or 0.
   */
  protected override fun bind(statement: SQLiteStatement, entity: MemoRecord) {
    statement.bindText(1, entity.ownerId)
    statement.bindText(2, entity.localId)
    val _tmpServerId: String? = entity.serverId
    if (_tmpServerId == null) {
      statement.bindNull(3)
    } else {
      statement.bindText(3, _tmpServerId)
    }
    statement.bindText(4, entity.title)
    statement.bindText(5, entity.content)
    val _tmpDate: String? = entity.`date`
    if (_tmpDate == null) {
      statement.bindNull(6)
    } else {
      statement.bindText(6, _tmpDate)
    }
    val _tmp: Int = if (entity.done) 1 else 0
    statement.bindLong(7, _tmp.toLong())
    statement.bindLong(8, entity.priority.toLong())
    val _tmp_1: Int = if (entity.dirty) 1 else 0
    statement.bindLong(9, _tmp_1.toLong())
    val _tmp_2: Int = if (entity.deleted) 1 else 0
    statement.bindLong(10, _tmp_2.toLong())
    val _tmpSyncState: String? = entity.syncState
    if (_tmpSyncState == null) {
      statement.bindNull(11)
    } else {
      statement.bindText(11, _tmpSyncState)
    }
    val _tmpUpdatedAt: String? = entity.updatedAt
    if (_tmpUpdatedAt == null) {
      statement.bindNull(12)
    } else {
      statement.bindText(12, _tmpUpdatedAt)
    }
    val _tmpLastSyncedAt: String? = entity.lastSyncedAt
    if (_tmpLastSyncedAt == null) {
      statement.bindNull(13)
    } else {
      statement.bindText(13, _tmpLastSyncedAt)
    }
    // The WHERE pair comes from the same record that supplies the SET values, so ownerId and
    // localId are written back unchanged. An update therefore cannot move a memo to a new key, and
    // if no row has that pair, nothing changes.
    statement.bindText(14, entity.ownerId)
    statement.bindText(15, entity.localId)
  }
}
