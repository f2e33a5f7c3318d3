package ai.ralvolia.network.models

import kotlinx.serialization.Serializable

/**
 * The serialized form still carries the password; only toString leaves it out.
 */
@Serializable
data class RegisterRequest(
    val email: String,
    val password: String,
    val displayName: String,
) {
    // Leaves the password out of the string form.
    override fun toString(): String =
        "RegisterRequest(email=$email, displayName=$displayName)"
}
