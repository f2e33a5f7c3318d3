/*
 * Serializable reply with three nullable fields defaulting to null, so missing keys still decode.
 */
package ai.ralvolia.network.models

import kotlinx.serialization.Serializable

@Serializable
data class SendCodeResponse(
    val ok: Boolean? = null,
    val mock: Boolean? = null,
    val message: String? = null
)
