package ai.ralvolia.network.models

import kotlinx.serialization.Serializable

/**
 * The signed-in account as the auth endpoints return it. Only id is required.
 */
@Serializable
data class User(
    val id: String,
    val email: String? = null,
    val displayName: String? = null,
    val phone: String? = null,
)
