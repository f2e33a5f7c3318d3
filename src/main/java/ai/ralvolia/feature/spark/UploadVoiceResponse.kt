/*
 * Uploads a recorded clip's file to the voice ideas endpoint as multipart form data, then decodes
 * the reply as a VoiceToIdeasResponse.
 */
package ai.ralvolia.feature.spark

import ai.ralvolia.appcore.AppEnvironment
import ai.ralvolia.audio.VoiceClip
import ai.ralvolia.network.models.VoiceToIdeasResponse

internal suspend fun uploadVoiceResponse(
    environment: AppEnvironment,
    clip: VoiceClip,
): VoiceToIdeasResponse = environment.api.uploadMultipart(
    path = "/api/user/ideas/voice",
    fieldName = "audio",
    filename = "idea.m4a",
    mimeType = "audio/mp4",
    file = clip.file,
    deserializer = VoiceToIdeasResponse.serializer(),
)
