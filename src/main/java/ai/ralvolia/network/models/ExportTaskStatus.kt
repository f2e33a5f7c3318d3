/*
 * Lists export task states with their wire strings and derives two flags from each state: whether
 * the task is finished and whether its output can be downloaded. JSON conversion goes through a
 * fallback enum serializer with UNKNOWN as its fallback.
 */
package ai.ralvolia.network.models

import ai.ralvolia.network.FallbackEnumSerializer
import kotlinx.serialization.Serializable

@Serializable(with = ExportTaskStatus.Serializer::class)
enum class ExportTaskStatus(val rawValue: String) {
    QUEUED("queued"),
    PROCESSING("processing"),
    COMPLETED("completed"),
    COMPLETED_WITH_ERRORS("completed_with_errors"),
    FAILED("failed"),
    CANCELLED("cancelled"),
    EXPIRED("expired"),
    UNKNOWN("unknown");

    val isTerminal: Boolean
        get() = when (this) {
            QUEUED, PROCESSING -> false
            // UNKNOWN counts as terminal, so a state this enum does not model is treated as
            // finished.
            COMPLETED, COMPLETED_WITH_ERRORS, FAILED, CANCELLED, EXPIRED, UNKNOWN -> true
        }

    /**
     * FAILED, CANCELLED and EXPIRED are terminal but not downloadable; only the two completed
     * states allow a download.
     */
    val canDownload: Boolean
        get() = this == COMPLETED || this == COMPLETED_WITH_ERRORS

    object Serializer : FallbackEnumSerializer<ExportTaskStatus>(
        serialName = "ExportTaskStatus",
        entries = ExportTaskStatus.entries,
        rawValue = { it.rawValue },
        fallback = ExportTaskStatus.UNKNOWN
    )
}
