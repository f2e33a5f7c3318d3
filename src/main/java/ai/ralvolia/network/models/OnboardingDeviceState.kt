/*
 * Decodes a required onboarding state string for a device.
 */
package ai.ralvolia.network.models

import kotlinx.serialization.Serializable

@Serializable
data class OnboardingDeviceState(
    val state: String,
) {
    /**
     * Exact, case-sensitive match, so any other state string gives false.
     */
    val isOwnedByAnotherAccount: Boolean get() = state == "owned_by_other"
}
