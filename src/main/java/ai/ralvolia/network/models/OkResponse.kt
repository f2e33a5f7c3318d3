/*
 * Decodes a reply whose only content is an optional ok flag.
 */
package ai.ralvolia.network.models

import kotlinx.serialization.Serializable

@Serializable
data class OkResponse(
    val ok: Boolean? = null,
)
