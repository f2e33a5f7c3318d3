package ai.ralvolia.network.models

import kotlinx.serialization.Serializable

/**
 * Onboarding Start Request Model
 */
@Serializable
data class OnboardingStartRequest(
    val entry: String,
    val deviceName: String
)
