package ai.ralvolia.appcore

import ai.ralvolia.network.ApiClient
import ai.ralvolia.network.endpoints.VoiceCommandApi
import ai.ralvolia.network.models.VoiceConfirmItem
import ai.ralvolia.network.models.VoiceConfirmResponse
import ai.ralvolia.network.models.VoicePreviewResponse

import java.io.File

/** Talk's network surface — previews voice/text and confirms saved items. */
class TalkService(private val api: ApiClient) {
    /**
     * Upload finalized speech audio and return the server's PREVIEW. Nothing is
     * saved here — confirmation is a separate, explicit call.
     */
    suspend fun previewVoice(file: File, timeZone: String): TalkPreview {
        // The audio goes up as the multipart "audio" field, typed audio/mp4. The time zone travels
        // as the X-Time-Zone header, not in the body.
        val response: VoicePreviewResponse = api.uploadMultipart(
            path = "/api/user/voice/commands",
            fieldName = "audio",
            filename = "talk.m4a",
            mimeType = "audio/mp4",
            file = file,
            headers = mapOf("X-Time-Zone" to timeZone),
            deserializer = VoicePreviewResponse.serializer(),
        )
        // Voice and text previews both pass through TalkPreview.from, so they share one rule for
        // classifying answers, drafts and messages.
        return TalkPreview.from(response)
    }

    /**
     * Preview typed text as intent (ask about captured items, or capture them) —
     * never writes. A typed thought can surface saveable drafts or an answer.
     */
    suspend fun previewText(text: String, timeZone: String): TalkPreview =
        TalkPreview.from(
            api.send(VoiceCommandApi.previewText(text, timeZone), VoicePreviewResponse.serializer()),
        )

    /** Confirm-write exactly the items shown, under the preview's request id. */
    suspend fun confirm(
        requestId: String,
        items: List<VoiceConfirmItem>,
        timeZone: String,
    ): VoiceConfirmResponse =
        api.send(
            VoiceCommandApi.confirm(requestId, items, timeZone),
            VoiceConfirmResponse.serializer(),
        )
}
