package ai.ralvolia.network.models

import kotlinx.serialization.Serializable

/**
 * No field has a default, so decoding fails when any is missing.
 */
@Serializable
data class PhoneLoginRequest(
    val phone: String,
    val code: String,
    val displayName: String,
) {
    // Keeps phone number and auth code out of any log capture.
    override fun toString() = "PhoneLoginRequest(displayName=$displayName)"
}
