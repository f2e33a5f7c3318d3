/*
 * Serializable login body pairing an email with its verification code; displayName defaults to
 * null and may be left out.
 */
package ai.ralvolia.network.models

import kotlinx.serialization.Serializable

@Serializable
data class EmailLoginRequest(
    val email: String,
    val code: String,
    val displayName: String? = null,
) {
    /** Leaves the verification code out. */
    override fun toString(): String =
        "EmailLoginRequest(email=$email, displayName=$displayName)"
}
