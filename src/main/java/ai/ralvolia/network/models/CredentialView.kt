/*
 * Holds a serializable record of a credential's host, token prefix, scopes and creation and
 * last-use details.
 */
package ai.ralvolia.network.models

import kotlinx.serialization.Serializable

/**
 * Every property defaults to null, so decoding accepts input that leaves out any key.
 */
@Serializable
data class CredentialView(
    val id: String? = null,
    val host: String? = null,
    val displayName: String? = null,
    val agentHint: String? = null,
    val tokenPrefix: String? = null,
    val scopes: List<String>? = null,
    val createdAt: Long? = null,
    val lastUsedAt: Long? = null,
    val lastUsedIp: String? = null
)
