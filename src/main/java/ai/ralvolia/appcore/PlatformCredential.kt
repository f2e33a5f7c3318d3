/*
 * Serializable holder of a platform user's session token, onboarding token and profile; its
 * toString prints no field values.
 */
package ai.ralvolia.appcore

import ai.ralvolia.network.models.User
import kotlinx.serialization.Serializable

@Serializable
internal class PlatformCredential(
    val v: Int = 1,
    val kind: String = "clawtile_platform_user",
    val token: String,
    val onboardingToken: String,
    val user: User,
) {
    override fun toString(): String = "PlatformCredential(<redacted>)"
}
