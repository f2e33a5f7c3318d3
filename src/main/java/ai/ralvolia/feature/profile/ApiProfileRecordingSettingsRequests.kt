/*
 * Implements ProfileRecordingSettingsRequests by sending RecordingApi requests through ApiClient
 * and decoding each reply with the RecordingSettingsResponse serializer.
 */
package ai.ralvolia.feature.profile

import ai.ralvolia.network.ApiClient
import ai.ralvolia.network.endpoints.RecordingApi
import ai.ralvolia.network.models.RecordingSettingsResponse
import ai.ralvolia.network.models.RecordingSettingsUpdateRequest

internal class ApiProfileRecordingSettingsRequests(
    private val api: ApiClient,
) : ProfileRecordingSettingsRequests {
    override suspend fun settings(): RecordingSettingsResponse =
        api.send(RecordingApi.settings(), RecordingSettingsResponse.serializer())

    /**
     * Wraps the single flag in RecordingSettingsUpdateRequest and hands back the decoded
     * RecordingSettingsResponse, so the caller gets settings from the same call that saves them.
     */
    override suspend fun updateAutoTranscribe(value: Boolean): RecordingSettingsResponse =
        api.send(
            RecordingApi.updateSettings(RecordingSettingsUpdateRequest(value)),
            RecordingSettingsResponse.serializer(),
        )
}
