/*
 * Builds Endpoint values for voice commands. previewText posts the text to PREVIEW_PATH, and
 * confirm posts the chosen items under that request's sub-path. Both pass the caller's timeZone in
 * the X-Time-Zone header.
 */
package ai.ralvolia.network.endpoints

import ai.ralvolia.network.ApiPath
import ai.ralvolia.network.Endpoint
import ai.ralvolia.network.HttpMethod
import ai.ralvolia.network.JsonBody
import ai.ralvolia.network.models.VoiceConfirmItem
import ai.ralvolia.network.models.VoiceConfirmRequest
import ai.ralvolia.network.models.VoiceTextPreviewRequest

public object VoiceCommandApi {
    /**
     * This is also the base of the confirm path.
     */
    public const val PREVIEW_PATH: String = "/api/user/voice/commands"

    public fun previewText(text: String, timeZone: String): Endpoint =
        Endpoint(
            HttpMethod.POST,
            PREVIEW_PATH,
            headers = mapOf("X-Time-Zone" to timeZone),
            body = JsonBody(VoiceTextPreviewRequest(text), VoiceTextPreviewRequest.serializer())
        )

    /**
     * The encoded requestId becomes one segment between PREVIEW_PATH and /confirm, and only this
     * route sets redactPath.
     */
    public fun confirm(requestId: String, items: List<VoiceConfirmItem>, timeZone: String): Endpoint =
        Endpoint(
            HttpMethod.POST,
            "$PREVIEW_PATH/${ApiPath.encodePathComponent(requestId)}/confirm",
            headers = mapOf("X-Time-Zone" to timeZone),
            body = JsonBody(VoiceConfirmRequest(items), VoiceConfirmRequest.serializer()),
            redactPath = true
        )
}
