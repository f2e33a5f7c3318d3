package ai.ralvolia.network.models

import kotlinx.serialization.Serializable

/**
 * Onboarding Wi-Fi Proof Request Model
 */
@Serializable
data class OnboardingWiFiProofRequest(
    val code: String,
    val nonce: String
)
