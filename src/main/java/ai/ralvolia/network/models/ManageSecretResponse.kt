package ai.ralvolia.network.models

import kotlinx.serialization.Serializable

/**
 * Both fields default to null, so partial responses still decode.
 */
@Serializable
data class ManageSecretResponse(
    val deviceId: String? = null,
    val deviceToken: String? = null,
) {
    // The device token is kept out of the string form.
    override fun toString(): String = "ManageSecretResponse(deviceId=$deviceId)"
}
