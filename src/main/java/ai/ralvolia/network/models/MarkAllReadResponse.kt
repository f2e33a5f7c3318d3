/*
 * Holds a reply's ok flag and read count, each null when omitted from the JSON.
 */
package ai.ralvolia.network.models

import kotlinx.serialization.Serializable

@Serializable
data class MarkAllReadResponse(
    val ok: Boolean? = null,
    val read: Int? = null,
)
