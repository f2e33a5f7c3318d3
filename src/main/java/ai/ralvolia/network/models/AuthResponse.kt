package ai.ralvolia.network.models

import kotlinx.serialization.Serializable

/**
 * Decoding fails without token or user, while isNewUser stays null when omitted.
 */
@Serializable
data class AuthResponse(
    val token: String,
    val user: User,
    val isNewUser: Boolean? = null,
)
{
    // The token is kept out of the string form.
    override fun toString(): String = "AuthResponse(user=$user, isNewUser=$isNewUser)"
}
