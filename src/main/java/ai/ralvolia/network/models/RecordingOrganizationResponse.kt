/*
 * Serializable wrapper holding a single RecordingOrganization under the JSON key "item".
 */
package ai.ralvolia.network.models

import kotlinx.serialization.Serializable

@Serializable
data class RecordingOrganizationResponse(val item: RecordingOrganization)
