/*
 * Serializable recording-source description whose four fields all default to null.
 */
package ai.ralvolia.network.models

import kotlinx.serialization.Serializable

@Serializable
data class RecordingSource(
    val type: String? = null,
    val name: String? = null,
    val label: String? = null,
    val deviceId: String? = null,
)
