/*
 * Binds one MemoRecord into an INSERT OR ABORT on the memo table, using the same column list and
 * binding order as the plain insert adapter. In SQLite a plain INSERT already aborts on a
 * constraint conflict unless the table declares another conflict clause. The explicit ABORT makes
 * that outcome certain: the statement fails and its changes are undone.
 */
package ai.ralvolia.database

import androidx.room.EntityInsertAdapter
import androidx.sqlite.SQLiteStatement

public class MemoInsertOrAbortAdapter : EntityInsertAdapter<MemoRecord>() {
  protected override fun createQuery(): String =
      "INSERT OR ABORT INTO `memo` (`ownerId`,`localId`,`serverId`,`title`,`content`,`date`,`done`,`priority`,`dirty`,`deleted`,`syncState`,`updatedAt`,`lastSyncedAt`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?)"

  /**
   * Index n here matches the n-th column named in createQuery, so both lists must change together.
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
    // done, dirty and deleted each become 1 or 0, and priority is widened from Int to Long.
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
  }
}
