/*
 * Carries an onboarding session's state and device details, read from and written to serialized
 * form by kotlinx.serialization.
 */
package ai.ralvolia.network.models

import kotlinx.serialization.Serializable

/**
 * Only sessionId and status are required; every other property defaults to null, so input lacking
 * them still decodes.
 */
@Serializable
data class OnboardingSessionResponse(
    val sessionId: String,
    val status: String,
    val deviceId: String? = null,
    val deviceName: String? = null,
    val reason: String? = null,
    val expiresAt: Long? = null,
    val updatedAt: Long? = null,
    val claimedAt: Long? = null,
    val boundAt: Long? = null,
    val deviceUid: String? = null,
    val macAddress: String? = null,
    val model: String? = null,
    val firmwareVersion: String? = null,
    val hardwareVersion: String? = null
)
