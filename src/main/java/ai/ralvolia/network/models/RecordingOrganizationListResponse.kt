/*
 * Serializable payload carrying two lists, decoded from JSON keys "groups" and "items".
 */
package ai.ralvolia.network.models

import kotlinx.serialization.Serializable

@Serializable
data class RecordingOrganizationListResponse(val groups: List<RecordingGroup>, val items: List<RecordingOrganization>)
