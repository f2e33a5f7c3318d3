/*
 * Bundles every callback an export builder can invoke into one value that is passed around as a
 * unit. Each callback defaults to a no-op, so callers supply only the handlers they need.
 */
package ai.ralvolia.feature.recordings.list

import java.time.Instant

data class RecordingExportBuilderActions(
    val onCancel: () -> Unit = {},
    val onModeChange: (ExportSelectionMode) -> Unit = {},
    val onToggleRecording: (String) -> Unit = {},
    val onRangeStartChange: (Instant) -> Unit = {},
    val onRangeEndChange: (Instant) -> Unit = {},
    val onIncludeTranscriptsChange: (Boolean) -> Unit = {},
    val onCreate: () -> Unit = {},
    val onConfirmRisk: () -> Unit = {},
    val onDismissRisk: () -> Unit = {},
    val onDismissRecentAuthentication: () -> Unit = {},
    val onDismissFailure: () -> Unit = {},
)
