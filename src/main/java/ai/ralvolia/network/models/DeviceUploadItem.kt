package ai.ralvolia.network.models

import kotlinx.serialization.Serializable
import kotlin.math.floor

/**
 * One entry describing a recording that is being uploaded from a device.
 */
@Serializable
data class DeviceUploadItem(
    val id: String,
    val recordingId: String? = null,
    val title: String? = null,
    val category: String? = null,
    val source: RecordingSource? = null,
    val uploadState: String? = null,
    val receivedBytes: Long? = null,
    val totalBytes: Long? = null,
    val progress: Double? = null,
    val createdAt: String? = null,
    val startedAt: String? = null,
    val updatedAt: String? = null,
    val errorCode: String? = null,
) {
    /** Known upload lifecycle states. Anything else seen here is treated as [UPLOADING]. */
    enum class State(val rawValue: String) {
        UPLOADING("uploading"),
        PAUSED("paused"),
        FAILED("failed");
    }

    /**
     * A null or unrecognised uploadState also maps to UPLOADING.
     */
    val state: State
        get() = State.entries.firstOrNull { it.rawValue == uploadState } ?: State.UPLOADING

    /** Prefers the server-supplied `progress` fraction; falls back to received/total bytes. */
    val fraction: Double
        get() {
            // A server progress value wins even when byte counts exist, and is clamped to 0..1.
            progress?.let { return it.coerceIn(0.0, 1.0) }
            val r = receivedBytes ?: return 0.0
            val t = totalBytes ?: return 0.0
            // A zero or negative total would divide badly, so it reports no progress instead.
            if (t <= 0L) return 0.0
            return (r.toDouble() / t.toDouble()).coerceIn(0.0, 1.0)
        }

    /**
     * Floors rather than rounds, so 100 appears only at a full fraction; 0.996 gives 99.
     */
    val percent: Int get() = floor(fraction * 100.0).toInt()

    /**
     * A [RecordingListItem] synthesized from this entry to stand in as a placeholder while the
     * upload is in progress or has failed.
     */
    val placeholderListItem: RecordingListItem
        get() = RecordingListItem(
            id = id,
            title = title,
            category = category ?: "meeting",
            source = source,
            uploadStatus = if (state == State.FAILED) "failed" else "uploading",
            createdAt = createdAt,
        )
}
