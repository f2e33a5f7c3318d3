/*
 * Serializable body pairing a groupId string with an integer list under "marksMs".
 */
package ai.ralvolia.network.models

import kotlinx.serialization.Serializable

@Serializable
data class RecordingOrganizationUpdate(val groupId: String, val marksMs: List<Int>)
