/*
 * Serializable request body holding one required code string.
 */
package ai.ralvolia.network.models

import kotlinx.serialization.Serializable

@Serializable
data class BindDeviceRequest(
    val code: String,
)
