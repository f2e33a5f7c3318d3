package ai.ralvolia.network.models

import kotlinx.serialization.Serializable

/**
 * Sign in with Apple: the identity token Apple issued.
 */
@Serializable
data class AppleLoginRequest(
    val identityToken: String,
)
