/*
 * Serializable request pairing a required email and code.
 */
package ai.ralvolia.network.models

import kotlinx.serialization.Serializable

@Serializable
data class BindEmailRequest(
    val email: String,
    val code: String,
) {
    /**
     * Shows email only; code is omitted.
     */
    override fun toString(): String = "BindEmailRequest(email=$email)"
}
