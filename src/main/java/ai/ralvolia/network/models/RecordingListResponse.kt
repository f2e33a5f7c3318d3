/*
 * Serializable recording-list payload in which only recordings must be present; the other fields
 * default to null.
 */
package ai.ralvolia.network.models

import kotlinx.serialization.Serializable

@Serializable
data class RecordingListResponse(
    val ok: Boolean? = null,
    val recordings: List<RecordingListItem>,
    val quota: UserQuota? = null,
    val deviceUploads: List<DeviceUploadItem>? = null,
)
