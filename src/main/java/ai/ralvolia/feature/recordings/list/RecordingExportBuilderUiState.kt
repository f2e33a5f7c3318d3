/*
 * Holds the immutable screen state for building a recording export: a selection mode with either
 * chosen recording ids or a time range, plus submission, connectivity and failure fields. The
 * derived canCreate flag decides when creation is allowed from those fields.
 */
package ai.ralvolia.feature.recordings.list

import ai.ralvolia.network.models.RecordingListItem
import java.time.Instant

data class RecordingExportBuilderUiState(
    val recordings: List<RecordingListItem> = emptyList(),
    val mode: ExportSelectionMode = ExportSelectionMode.Recordings,
    val selectedIds: Set<String> = emptySet(),
    val rangeStart: Instant,
    val rangeEnd: Instant,
    val now: Instant,
    val includeTranscripts: Boolean = true,
    val isSubmitting: Boolean = false,
    val isCreating: Boolean = false,
    val isOnline: Boolean = true,
    val timeZone: String? = null,
    val pickerZone: String? = null,
    val showsPlaintextRisk: Boolean = false,
    val showsRecentAuthentication: Boolean = false,
    val failureMessage: String? = null,
) {
    val canCreate: Boolean
        get() = isOnline && !isSubmitting && !isCreating && when (mode) {
            // At most 100 recordings can be exported at once.
            ExportSelectionMode.Recordings -> selectedIds.isNotEmpty() &&
                selectedIds.size <= EXPORT_MAX_RECORDINGS
            // A time range needs a strictly later end, so equal instants give false.
            ExportSelectionMode.TimeRange -> rangeStart < rangeEnd
        }
}
