/*
 * Serializable health reply whose status stays null when the payload omits it.
 */
package ai.ralvolia.network.models

import kotlinx.serialization.Serializable

@Serializable
data class HealthResponse(
    val status: String? = null,
)
