/*
 * Serializable request body that pairs a phone number with a scene string.
 */
package ai.ralvolia.network.models

import kotlinx.serialization.Serializable

@Serializable
data class SendSmsRequest(
    val phone: String,
    val scene: String,
)
