/*
 * Serializable response; every field defaults to null, so replies lacking any key still decode.
 */
package ai.ralvolia.network.models

import kotlinx.serialization.Serializable

@Serializable
data class TrackActionItemResponse(
    val ok: Boolean? = null,
    val memoId: String? = null,
    val stableKey: String? = null,
)
