/*
 * Serializable payload with one required host string; decoding fails if it is missing.
 */
package ai.ralvolia.network.models

import kotlinx.serialization.Serializable

@Serializable
data class HostRequest(
    val host: String,
)
