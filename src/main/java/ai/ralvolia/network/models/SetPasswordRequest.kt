package ai.ralvolia.network.models

import kotlinx.serialization.Serializable

/**
 * currentPassword defaults to null, so callers may leave it out.
 */
@Serializable
data class SetPasswordRequest(
    val email: String,
    val password: String,
    val currentPassword: String? = null,
) {
    // Passwords are left out of the string form.
    override fun toString() = "SetPasswordRequest(email=$email)"
}
