/*
 * Describes the onboarding endpoints: starting a session, reading it back by id, looking up device
 * state by code, and posting a Wi-Fi proof. Inputs go into a JSON body, a query item or an encoded
 * path segment, depending on the call.
 */
package ai.ralvolia.network.endpoints

import ai.ralvolia.network.ApiPath
import ai.ralvolia.network.Endpoint
import ai.ralvolia.network.HttpMethod
import ai.ralvolia.network.JsonBody
import ai.ralvolia.network.QueryItem
import ai.ralvolia.network.models.OnboardingStartRequest
import ai.ralvolia.network.models.OnboardingWiFiProofRequest

object OnboardingApi {
    /**
     * The entry defaults to android when the caller passes none.
     */
    fun start(deviceName: String, entry: String = "android"): Endpoint = Endpoint(
        method = HttpMethod.POST,
        path = "/api/user/onboarding/session/start",
        body = JsonBody(
            OnboardingStartRequest(entry = entry, deviceName = deviceName),
            OnboardingStartRequest.serializer(),
        ),
    )

    fun session(id: String): Endpoint = Endpoint(
        method = HttpMethod.GET,
        path = "/api/user/onboarding/session/${ApiPath.encodePathComponent(id)}",
        attachAuth = true,
    )

    /**
     * The code travels in the query string here, but in the JSON body for wifiProof.
     */
    fun deviceState(code: String): Endpoint = Endpoint(
        method = HttpMethod.GET,
        path = "/api/user/onboarding/device-state",
        query = listOf(QueryItem("code", code)),
    )

    fun wifiProof(code: String, nonce: String): Endpoint = Endpoint(
        method = HttpMethod.POST,
        path = "/api/user/onboarding/wifi-proof",
        body = JsonBody(
            OnboardingWiFiProofRequest(code = code, nonce = nonce),
            OnboardingWiFiProofRequest.serializer(),
        ),
    )
}
