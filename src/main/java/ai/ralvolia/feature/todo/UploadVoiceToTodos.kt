package ai.ralvolia.feature.todo

import ai.ralvolia.appcore.AppEnvironment
import ai.ralvolia.audio.VoiceClip
import ai.ralvolia.network.models.VoiceToTodosResponse

/**
 * The filename and MIME type are fixed, whatever the clip holds.
 */
internal suspend fun uploadVoiceToTodos(
    environment: AppEnvironment,
    clip: VoiceClip,
): VoiceToTodosResponse =
    environment.api.uploadMultipart(
        path = "/api/user/memos/voice-to-todos",
        fieldName = "audio",
        filename = "voice.m4a",
        mimeType = "audio/mp4",
        file = clip.file,
        deserializer = VoiceToTodosResponse.serializer(),
    )
