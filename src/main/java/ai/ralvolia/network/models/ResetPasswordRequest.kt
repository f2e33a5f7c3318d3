package ai.ralvolia.network.models

import kotlinx.serialization.Serializable

/**
 * Serialization still writes all three fields; the toString override only affects logging and
 * string output.
 */
@Serializable
data class ResetPasswordRequest(
    val email: String,
    val code: String,
    val password: String,
) {
    // Leaves the code and password out of the string form.
    override fun toString(): String = "ResetPasswordRequest(email=$email)"
}
