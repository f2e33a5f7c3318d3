package ai.ralvolia.network.models

import kotlinx.serialization.Serializable

/**
 * Both fields lack defaults, so decoding fails if either is absent.
 */
@Serializable
data class LoginRequest(
    val email: String,
    val password: String,
) {
    // The password is kept out of the string form.
    override fun toString(): String = "LoginRequest(email=$email)"
}
