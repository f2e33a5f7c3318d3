/*
 * Holds the presign reply: a recording id plus its upload details.
 */
package ai.ralvolia.network.models

import kotlinx.serialization.Serializable

/**
 * The ok field defaults to null, so replies without it still decode.
 */
@Serializable
data class PresignResponse(
    val ok: Boolean? = null,
    val recordingId: String,
    val upload: PresignResult,
)
