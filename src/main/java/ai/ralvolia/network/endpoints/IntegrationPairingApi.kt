/*
 * Builds the two POST endpoints of the pairing flow. preview sends a scan code, and decide sends
 * the same code with a decision. Each call wraps a small serializable class in a JSON body, where
 * the code goes out under the field name scan_code.
 */
package ai.ralvolia.network.endpoints

import ai.ralvolia.network.Endpoint
import ai.ralvolia.network.HttpMethod
import ai.ralvolia.network.JsonBody
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

object IntegrationPairingApi {
    fun preview(code: String): Endpoint = Endpoint(
        HttpMethod.POST,
        "/api/user/integration-pairing/preview",
        body = JsonBody(Preview(code), Preview.serializer()),
    )

    /**
     * The Boolean maps to the string "approve" or "deny", so no other decision value can reach the
     * server.
     */
    fun decide(code: String, approve: Boolean): Endpoint = Endpoint(
        HttpMethod.POST,
        "/api/user/integration-pairing/decision",
        body = JsonBody(
            Decision(
                code,
                if (approve) "approve" else "deny",
            ),
            Decision.serializer(),
        ),
    )

    @Serializable
    data class Preview(
        @SerialName("scan_code") val scanCode: String,
    )

    @Serializable
    data class Decision(
        @SerialName("scan_code") val scanCode: String,
        val decision: String,
    )
}
