/*
 * Serializable per-recording outcome of an export, with an optional error code and output path.
 */
package ai.ralvolia.network.models

import kotlinx.serialization.Serializable

@Serializable
data class ExportItemResult(
    val recordingId: String,
    val status: ExportItemStatus,
    val errorCode: String? = null,
    val outputPath: String? = null
) {
    val id: String get() = recordingId
}
