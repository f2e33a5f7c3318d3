/*
 * Implements FocusRequests by building each call's FocusApi request, sending it through the shared
 * ApiClient and decoding the reply with the matching response serializer. The record method
 * differs: it hands diagnostic events to the client's diagnostics recorder and does no request.
 */
package ai.ralvolia.appcore

import ai.ralvolia.network.ApiClient
import ai.ralvolia.network.FeedbackDiagnosticEvent
import ai.ralvolia.network.endpoints.FocusApi
import ai.ralvolia.network.models.FocusActionRequest
import ai.ralvolia.network.models.FocusActionResponse
import ai.ralvolia.network.models.FocusDailySummary
import ai.ralvolia.network.models.FocusStateResponse
import ai.ralvolia.network.models.FocusTimeZoneResponse

/** Production adapter: each call is the real [FocusApi] request through [ApiClient]. */
class ApiFocusRequests(private val api: ApiClient) : FocusRequests {
    override suspend fun current(): FocusStateResponse =
        api.send(FocusApi.current(), FocusStateResponse.serializer())
    override suspend fun timeZone(): FocusTimeZoneResponse =
        api.send(FocusApi.timeZone(), FocusTimeZoneResponse.serializer())
    /**
     * A null mode selects the one-argument request builder instead of passing null through;
     * otherwise the two-argument form carries the mode.
     */
    override suspend fun setTimeZone(identifier: String, mode: String?): FocusTimeZoneResponse =
        api.send(
            if (mode == null) FocusApi.setTimeZone(identifier) else FocusApi.setTimeZone(identifier, mode),
            FocusTimeZoneResponse.serializer(),
        )
    /**
     * Both strings go to the request as given, with no parsing or validation here.
     */
    override suspend fun summary(date: String, timeZone: String): FocusDailySummary =
        api.send(FocusApi.summary(date, timeZone), FocusDailySummary.serializer())
    override suspend fun action(request: FocusActionRequest): FocusActionResponse =
        api.send(FocusApi.action(request), FocusActionResponse.serializer())
    /**
     * This is not a suspend function, unlike the other members: it records locally with no request
     * and no decoding.
     */
    override fun record(event: FeedbackDiagnosticEvent) {
        api.diagnostics.record(event)
    }
}
