/*
 * Bundles the export task screen's callbacks, each defaulting to a no-op so callers set only the
 * ones they handle.
 */
package ai.ralvolia.feature.recordings.list

data class RecordingExportTaskActions(
    val onClose: () -> Unit = {},
    val onRetryLoad: () -> Unit = {},
    val onDownload: () -> Unit = {},
    val onShare: () -> Unit = {},
    val onCancelTask: () -> Unit = {},
    val onDismissDownloadFailure: () -> Unit = {},
)
