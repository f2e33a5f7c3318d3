/*
 * Serializable reply whose ok and host fields default to null when absent from decoded input.
 */
package ai.ralvolia.network.models

import kotlinx.serialization.Serializable

@Serializable
data class RevokeResponse(
    val ok: Boolean? = null,
    val host: String? = null
)
