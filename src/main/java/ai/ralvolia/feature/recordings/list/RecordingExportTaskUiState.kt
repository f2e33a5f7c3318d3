/*
 * Holds the list screen's view of one export task: the latest task snapshot plus flags for load,
 * download and cancel outcomes.
 */
package ai.ralvolia.feature.recordings.list

import ai.ralvolia.network.models.ExportTaskSnapshot

data class RecordingExportTaskUiState(
    val task: ExportTaskSnapshot? = null,
    val hasLoadError: Boolean = false,
    val isDownloading: Boolean = false,
    val isCancelling: Boolean = false,
    val isDownloaded: Boolean = false,
    val cancelFailed: Boolean = false,
    val downloadFailureMessage: String? = null,
)
