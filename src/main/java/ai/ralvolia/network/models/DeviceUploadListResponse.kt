/*
 * Serializable response whose ok flag and upload list both default to null when absent.
 */
package ai.ralvolia.network.models

import kotlinx.serialization.Serializable

@Serializable
data class DeviceUploadListResponse(
    val ok: Boolean? = null,
    val deviceUploads: List<DeviceUploadItem>? = null,
)
