/*
 * Outcome of creating an export: either the created task snapshot, a demand for recent
 * authentication, or a failure message to show.
 */
package ai.ralvolia.appcore

import ai.ralvolia.network.models.ExportTaskSnapshot

sealed interface ExportCreationResult {
    data class Created(val task: ExportTaskSnapshot) : ExportCreationResult

    data object RecentAuthenticationRequired : ExportCreationResult

    data class Failed(val message: RecordingMessage) : ExportCreationResult
}
