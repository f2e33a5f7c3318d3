/*
 * Holds one cached recording of an owner; only ownerId and id are required, and every other field
 * defaults to null.
 */
package ai.ralvolia.database

data class RecordingCacheItem(
    val ownerId: String,
    val id: String,
    val title: String? = null, val durationSeconds: Double? = null, val recordedAt: String? = null,
    val category: String? = null, val transcriptState: String? = null, val summaryState: String? = null,
    val fileUrl: String? = null, val raw: String? = null, val fetchedAt: String? = null,
)
