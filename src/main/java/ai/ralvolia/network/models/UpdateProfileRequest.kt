package ai.ralvolia.network.models

import kotlinx.serialization.Serializable

/**
 * Body of the profile PATCH; only the display name is sent.
 */
@Serializable
data class UpdateProfileRequest(
    val displayName: String,
)
