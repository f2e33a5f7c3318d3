/*
 * Holds one memo row, where each property maps to the memo column of the same name in the
 * adapters' SQL.
 */
package ai.ralvolia.database

/**
 * Nullable properties are written as SQL NULL.
 */
public data class MemoRecord(
  public val ownerId: String,
  public val localId: String,
  public val serverId: String? = null,
  public val title: String,
  public val content: String,
  public val `date`: String? = null,
  public val done: Boolean = false,
  public val priority: Int = 0,
  public val dirty: Boolean = false,
  public val deleted: Boolean = false,
  public val syncState: String? = null,
  public val updatedAt: String? = null,
  public val lastSyncedAt: String? = null,
)
