/*
 * Serializable focus-action result: a required code plus a session that defaults to null when
 * absent.
 */
package ai.ralvolia.network.models

import kotlinx.serialization.Serializable

@Serializable
data class FocusActionResult(
    val session: FocusSession? = null,
    val code: String
)
