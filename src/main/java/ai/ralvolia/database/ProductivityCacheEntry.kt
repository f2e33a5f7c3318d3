/*
 * One cached payload for an owner and kind, with the text time it was last updated.
 */
package ai.ralvolia.database

public data class ProductivityCacheEntry(
    public val ownerId: String,
    public val kind: String,
    public val payload: String,
    public val updatedAt: String,
)
