/*
 * Serializable response whose three nullable fields default to null, so a missing key decodes as
 * null.
 */
package ai.ralvolia.network.models

import kotlinx.serialization.Serializable

@Serializable
data class BindDeviceResponse(
    val message: String? = null,
    val deviceId: String? = null,
    val deviceToken: String? = null,
) {
    /**
     * Shows message and deviceId; deviceToken is left out.
     */
    override fun toString(): String = "BindDeviceResponse(message=$message, deviceId=$deviceId)"
}
