/*
 * Carries the server time and an optional session, which decodes as null when missing.
 */
package ai.ralvolia.network.models

import kotlinx.serialization.Serializable

@Serializable
data class FocusStateResponse(
    val session: FocusSession? = null,
    val serverTime: String,
)
