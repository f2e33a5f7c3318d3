/*
 * Serializable holder for a single group name, carrying no id field.
 */
package ai.ralvolia.network.models

import kotlinx.serialization.Serializable

@Serializable
data class RecordingGroupName(val name: String)
