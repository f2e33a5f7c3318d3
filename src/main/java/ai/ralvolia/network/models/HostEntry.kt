/*
 * Serializable host record; bound, presence and credential each default to null when absent from
 * input.
 */
package ai.ralvolia.network.models

import kotlinx.serialization.Serializable

@Serializable
data class HostEntry(
    val bound: Boolean? = null,
    val presence: PresenceView? = null,
    val credential: CredentialView? = null,
)
