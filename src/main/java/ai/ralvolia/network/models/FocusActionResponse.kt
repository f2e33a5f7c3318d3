/*
 * Serializable reply pairing a focus action result with server time.
 */
package ai.ralvolia.network.models

import kotlinx.serialization.Serializable

@Serializable
data class FocusActionResponse(
    val result: FocusActionResult,
    val serverTime: String
)
