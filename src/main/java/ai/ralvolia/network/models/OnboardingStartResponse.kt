package ai.ralvolia.network.models

import kotlinx.serialization.Serializable

/**
 * Onboarding Start Response Model
 */
@Serializable
data class OnboardingStartResponse(
    val sessionId: String,
    val onboardingToken: String,
    /** Token validity period. */
    val expiresIn: Long,
    /** Timestamp when the token expires. */
    val expiresAt: Long
) {
    /**
     * Leaves onboardingToken out of the string form.
     */
    override fun toString(): String {
        // The data class default would print every property; expiresIn is also left out here.
        return "OnboardingStartResponse(sessionId=$sessionId, expiresAt=$expiresAt)"
    }
}
